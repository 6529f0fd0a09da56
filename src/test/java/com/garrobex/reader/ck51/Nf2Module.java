package com.garrobex.reader.ck51;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Plays the NF2's reader module for tests: it answers each frame in the module's framing, with or
 * without a Mifare Ultralight in its field, and keeps the pages written to that card.
 */
public class Nf2Module {
    static final byte[] UID = {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6};
    static final byte[] ATQA_ULTRALIGHT = {0x44, 0x00};

    public final byte[] memory = new byte[16 * 4];
    public boolean cardInField = true;
    private final ByteArrayBuffer in = new ByteArrayBuffer(0);

    /** The module's answers to the frames complete among the bytes received so far. */
    public byte[] receive(byte[] bytes) {
        in.append(bytes, 0, bytes.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (LongUartFrame request; (request = LongUartFrame.fromBuffer(in)) != null; ) {
            byte[] answer = answer(request.frame.command, request.frame.data);
            out.write(answer, 0, answer.length);
        }
        return out.toByteArray();
    }

    /** What the module reports when a card comes into its field. */
    public byte[] cardArrives() {
        return answer(32, null);
    }

    private byte[] answer(int command, byte[] data) {
        switch (command) {
            case 32: // ISO 14443 A request: UID, ATQA, SAK of the card in the field
                if (!cardInField) {
                    return LongUartFrame.buildFrame(-33, 1, null);
                }
                ByteArrayBuffer card = new ByteArrayBuffer(0);
                card.append(UID, 0, UID.length);
                card.append(ATQA_ULTRALIGHT, 0, 2);
                card.append(0x00);
                return LongUartFrame.buildFrame(32, 0, card.toByteArray());
            case 65: // Ultralight read: four pages from the page given
                return LongUartFrame.buildFrame(65, 0, Arrays.copyOfRange(memory, data[0] * 4, data[0] * 4 + 16));
            case 66: // Ultralight write: one page
                System.arraycopy(data, 1, memory, data[0] * 4, 4);
                return LongUartFrame.buildFrame(66, 0, null);
            default:
                return LongUartFrame.buildFrame(command, 0, null);
        }
    }
}
