/*
 * Stand-in for SEUIC's barcode scanner SDK (a device vendor's code that no registry serves): the
 * imager decodes the barcode a test or run holds in front of it with Scanner.holdBarcode.
 */
package com.seuic.scanner;

import android.content.Context;

public class ScannerFactory {
    private static Scanner scanner;

    public static synchronized Scanner getScanner(Context context) {
        if (scanner == null) {
            scanner = new Scanner();
        }
        return scanner;
    }
}
