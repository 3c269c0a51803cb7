/*
 * Declares only a callback that receives one generated string value.
 */
package com.eltatia.tunnel.utils;

public class Generator {
    public interface GeneratorListener {
        void onGenerate(String value);
    }
}
