/*
 * Declares only the callback a payload generator uses to deliver a payload, report that it closed,
 * or report a cancel.
 */
package com.eltatia.tunnel.helper;

public class GeneratorHelper {
    public interface GeneratorListener {
        void onGeneratePayload(String payload);

        void onGeneratorClose();

        void onCancel();
    }
}
