/*
 * Wraps an NDEF message in TLV form: tag 0x03, a length field, the message bytes, then a 0xFE
 * terminator byte and a trailing 0x00.
 */
package com.garrobex.scanners.utils;

import com.garrobex.scanners.ScannerHandler;

public class NDEFMessageTLVCreator {

    public static byte[] createNDEFMessageWithTLVStructure(byte[] ndefMessage) {
        ScannerHandler.gLogger.putt("NDEFMessageTLVCreator createNDEFMessageWithTLVStructure START\n");
        int i = 0;
        int k = 0;
        byte[] lengthField;
        // Lengths under 255 take one byte; otherwise 0xFF and a big-endian 16-bit length follow,
        // so a 300-byte message gets FF 01 2C and a 306-byte result.
        if (ndefMessage.length < 255) {
            lengthField = new byte[1];
        } else {
            lengthField = new byte[3];
        }
        if (ndefMessage.length < 255) {
            lengthField[0] = (byte)ndefMessage.length;
        } else {
            // three-byte length format: 0xFF followed by a 16-bit length
            lengthField[i++] = -1;
            lengthField[i++] = (byte)(ndefMessage.length >> 8 & 0xFF);
            lengthField[i++] = (byte)(ndefMessage.length & 0xFF);
        }
        // Sized for the tag, the length field, the message and the two closing bytes.
        byte[] tlv = new byte[1 + lengthField.length + ndefMessage.length + 2];
        tlv[k++] = 3;
        System.arraycopy(lengthField, 0, tlv, k, lengthField.length);
        k += lengthField.length;
        System.arraycopy(ndefMessage, 0, tlv, k, ndefMessage.length);
        k += ndefMessage.length;
        tlv[k++] = -2;
        tlv[k++] = 0;
        ScannerHandler.gLogger.putt("NDEFMessageTLVCreator createNDEFMessageWithTLVStructure END\n");
        return tlv;
    }

}
