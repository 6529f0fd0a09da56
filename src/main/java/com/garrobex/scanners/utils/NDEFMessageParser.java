package com.garrobex.scanners.utils;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.garrobex.scanners.ScannerHandler;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Turns an NDEF message into text: one line a record, a text record as its text, a URI record as
 * its URI, any other record as its payload.
 */
public class NDEFMessageParser {

    /**
     * @return the records' text, or null when the bytes are not an NDEF message
     */
    public static String parseNDEFMessage(byte[] message) {
        NdefRecord[] records;
        try {
            records = new NdefMessage(message).getRecords();
        } catch (FormatException e) {
            ScannerHandler.gLogger.putt("NDEFMessageParser parseNDEFMessage FormatException %s\n", e.getMessage());
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (NdefRecord record : records) {
            if (text.length() > 0) {
                text.append('\n');
            }
            byte[] payload = record.getPayload();
            if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)
                    && payload.length > 0) {
                // status byte: bit 7 UTF-16, low six bits the language code length
                int langLength = payload[0] & 0x3F;
                Charset charset = Charset.forName((payload[0] & 0x80) == 0 ? "UTF-8" : "UTF-16");
                text.append(new String(payload, 1 + langLength, payload.length - 1 - langLength, charset));
            } else if (record.toUri() != null) {
                text.append(record.toUri().toString());
            } else {
                text.append(new String(payload, Charset.forName("UTF-8")));
            }
        }
        return text.toString();
    }
}
