/*
 * Stand-in for SEUIC's barcode scanner SDK (a device vendor's code that no registry serves): the
 * imager decodes the barcode a test or run holds in front of it with Scanner.holdBarcode.
 */
package com.seuic.scanner;

public interface DecodeInfoCallBack {
    void onDecodeComplete(DecodeInfo info);
}
