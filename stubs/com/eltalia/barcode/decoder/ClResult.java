/*
 * Stand-in for the barcode SDK of the EltaLia RS30 handheld (a device vendor's code that no
 * registry serves): the reader service's state as the app sets and reads it. Decoded barcodes
 * reach apps by broadcast (com.eltalia.barcodebaseapi.PASS_DATA_2_APP), as from the real service.
 */
package com.eltalia.barcode.decoder;

public enum ClResult {
    S_OK,
    S_ERR
}
