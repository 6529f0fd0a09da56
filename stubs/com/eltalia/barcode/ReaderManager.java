/*
 * Stand-in for the barcode SDK of the EltaLia RS30 handheld (a device vendor's code that no
 * registry serves): the reader service's state as the app sets and reads it. Decoded barcodes
 * reach apps by broadcast (com.eltalia.barcodebaseapi.PASS_DATA_2_APP), as from the real service.
 */
package com.eltalia.barcode;

import android.content.Context;

import com.eltalia.barcode.decoder.BcReaderType;
import com.eltalia.barcode.decoder.ClResult;
import com.eltalia.barcode.decoderparams.ReaderOutputConfiguration;

public class ReaderManager {
    private static ReaderManager instance;
    private boolean active;
    private ReaderOutputConfiguration output = new ReaderOutputConfiguration();

    public static synchronized ReaderManager InitInstance(Context context) {
        if (instance == null) {
            instance = new ReaderManager();
        }
        return instance;
    }

    public synchronized boolean GetActive() {
        return active;
    }

    public synchronized ClResult SetActive(boolean active) {
        this.active = active;
        return ClResult.S_OK;
    }

    public BcReaderType GetReaderType() {
        return BcReaderType.Moto_2D_4500;
    }

    public synchronized ClResult Get_ReaderOutputConfiguration(ReaderOutputConfiguration settings) {
        if (settings == null) {
            return ClResult.S_ERR;
        }
        settings.enableKeyboardEmulation = output.enableKeyboardEmulation;
        return ClResult.S_OK;
    }

    public synchronized ClResult Set_ReaderOutputConfiguration(ReaderOutputConfiguration settings) {
        if (settings == null) {
            return ClResult.S_ERR;
        }
        output.enableKeyboardEmulation = settings.enableKeyboardEmulation;
        return ClResult.S_OK;
    }
}
