/*
 * Extracts the NDEF message carried in an 0x03 TLV from raw tag bytes. foundStartByteIndex hops
 * over TLVs to the first 0x03 tag, and the input is cut to begin there. The main loop then reads
 * tag/length pairs, copies out each complete 0x03 value and stops at a 0xFE terminator. A null
 * result means no complete message was found.
 */
package com.garrobex.scanners.utils;

import com.garrobex.scanners.ScannerHandler;

public class NDEFMessageTVLParser {

    public static byte[] getNDEFMessageFromTLVStructure(byte[] tlvData) {
        byte[] message = null;
        ScannerHandler.gLogger.putt("NDEFMessageTVLParser getNDEFMessageFromTLVStructure START\n");

        // Bytes before the first 0x03 tag are dropped. If no 0x03 tag exists, parsing starts at index 0.
        int i = foundStartByteIndex(tlvData);
        if (i != -1) {
            byte[] trimmed = new byte[tlvData.length - i];
            System.arraycopy(tlvData, i, trimmed, 0, trimmed.length);
            tlvData = trimmed;
        }
        if (tlvData != null) {
            ScannerHandler.gLogger.putt("NDEFMessageTVLParser getNDEFMessageFromTLVStructure START ndefMessageWithTLV \n");
            byte[] buffer = (byte[])tlvData.clone();
            byte[] found = null;
            int m = 0;
            // The loop needs at least three bytes from the tag position; for 03 02 AA BB FE 00 it
            // copies AA BB, moves to index 4 and exits without reading FE.
            while (m < buffer.length - 2) {
                int n = m;
                m++;
                byte tag = buffer[n];
                int length = m;
                m++;
                length = buffer[length] & 0xFF;
                if (length == 255) {
                    ScannerHandler.gLogger.putt("NDEFMessageTVLParser getNDEFMessageFromTLVStructure len == 255\n");
                    // A three-byte length cut off by the end of the data yields null.
                    if (m + 2 > buffer.length) {
                        return message;
                    }
                    length = (buffer[m++] & 0xFF) << 8 | buffer[m++] & 0xFF;
                }
                if (tag == 3) {
                    ScannerHandler.gLogger.putt("NDEFMessageTVLParser getNDEFMessageFromTLVStructure found [03] byte!\n");
                    // An incomplete value returns null, dropping any message copied earlier.
                    if (length + m > buffer.length) {
                        ScannerHandler.gLogger.putt("NDEF data not full. need %d bytes but have only %d\n", length + m, buffer.length);
                        return message;
                    }
                    ScannerHandler.gLogger.putt("Full NDEF received\n");
                    found = new byte[length];
                    // A later complete 0x03 TLV replaces this copy, so the last one wins.
                    System.arraycopy(buffer, m, found, 0, found.length);
                } else if (tag == -2) {
                    ScannerHandler.gLogger.putt("NDEFMessageTVLParser getNDEFMessageFromTLVStructure found [FE] byte!\n");
                    break;
                }
                m += length;
            }
            message = found;
            ScannerHandler.gLogger.putt("NDEFMessageTVLParser getNDEFMessageFromTLVStructure END\n");
        }
        return message;
    }

    /**
     * Index of the first 0x03 tag found by walking the TLVs, or -1.
     */
    static int foundStartByteIndex(byte[] data) {
        int i = 0;
        while (i < data.length) {
            if (data[i] == 3) {
                ScannerHandler.gLogger.putt("NDEFMessageTVLParser foundStartByteIndex %d\n", i);
                return i;
            }
            // A 0x00 byte has no length field, so only that byte is skipped.
            if (data[i] == 0) {
                i++;
                continue;
            }
            if (data[i] == -2 || i + 1 >= data.length) {
                break;
            }
            int length = data[i + 1] & 0xFF;
            // For FF hi lo, the extra 2 plus the 2 below skip four header bytes, so 05 FF 01 00
            // jumps 260 bytes.
            if (length == 255) {
                if (i + 3 >= data.length) {
                    break;
                }
                length = (data[i + 2] & 0xFF) << 8 | data[i + 3] & 0xFF;
                i += 2;
            }
            i += 2 + length;
        }
        return -1;
    }
}
