package com.garrobex.scanners.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Base64Coder {
    /**
     * The string's UTF-8 bytes in Base64, on one line.
     */
    public static String encodeString(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
