/*
 * Computes a file's MD5 as an uppercase hex string by streaming the file through MessageDigest in
 * 8 KB chunks.
 */
package com.garrobex.nfcleadcapture.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    /** MD5 of the file's content as hex, or "" when it can't be read. */
    public static String calculateMD5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02X formats a negative byte as unsigned, so -1 gives "FF"; 16 digest bytes give
                // 32 characters.
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            // An unreadable file and a missing algorithm both give "".
            return "";
        }
    }
}
