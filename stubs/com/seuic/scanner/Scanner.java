/*
 * Stand-in for SEUIC's barcode scanner SDK (a device vendor's code that no registry serves): the
 * imager decodes the barcode a test or run holds in front of it with Scanner.holdBarcode.
 */
package com.seuic.scanner;

public class Scanner {
    private static String barcodeInView;
    private boolean open;
    private boolean enabled;
    private DecodeInfoCallBack callBack;

    /** The device side: the barcode in front of the imager (null: none). */
    public static synchronized void holdBarcode(String barcode) {
        barcodeInView = barcode;
    }

    public synchronized boolean open() {
        open = true;
        return true;
    }

    public synchronized void close() {
        open = false;
    }

    public synchronized void enable() {
        enabled = true;
    }

    public synchronized void disable() {
        enabled = false;
    }

    public synchronized void setDecodeInfoCallBack(DecodeInfoCallBack callBack) {
        this.callBack = callBack;
    }

    /** Decodes the barcode in view, if any, and reports it. */
    public void startScan() {
        DecodeInfoCallBack target;
        String barcode;
        synchronized (this) {
            target = (open && enabled) ? callBack : null;
        }
        synchronized (Scanner.class) {
            barcode = barcodeInView;
        }
        if (target != null && barcode != null) {
            DecodeInfo info = new DecodeInfo();
            info.barcode = barcode;
            target.onDecodeComplete(info);
        }
    }
}
