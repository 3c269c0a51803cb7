/*
 * Encodes and decodes strings as Base64 of their UTF-8 bytes.
 */
package com.eltatia.tunnel.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/** The config's field encoding: Base64 of the UTF-8 text; empty stays empty. */
public class VPNUtil {
    public static String encrypt(String plain) {
        // NO_WRAP keeps the output on one line with no trailing newline, so it is stored as a
        // single value.
        return Base64.encodeToString(plain.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decrypt(String encoded) {
        // Throws IllegalArgumentException on input that isn't valid Base64.
        return new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
