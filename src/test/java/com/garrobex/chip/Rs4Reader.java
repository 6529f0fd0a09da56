package com.garrobex.chip;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Plays the RS4 reader for tests, a Mifare Ultralight on it: it answers each CCID frame in
 * UartFrame's framing, echoing the command and sequence number as a CCID reader does.
 */
public class Rs4Reader {
    static final byte[] UID = {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6};
    /** PC/SC ATR of a contactless storage card: ISO 14443 A part 3, Mifare Ultralight. */
    static final byte[] ATR_ULTRALIGHT = {0x3B, (byte) 0x8F, (byte) 0x80, 0x01, (byte) 0x80, 0x4F, 0x0C, (byte) 0xA0,
            0x00, 0x00, 0x03, 0x06, 0x03, 0x00, 0x03, 0x00, 0x00, 0x00, 0x00, 0x68};

    /** Mifare Classic 1K: the ATR's SKA byte 1. */
    static final byte[] ATR_CLASSIC_1K = ATR_ULTRALIGHT.clone();
    static {
        ATR_CLASSIC_1K[14] = 0x01;
    }

    /** An LF card: the ATR's FICC byte 0x40. */
    public static final byte[] ATR_LF = ATR_ULTRALIGHT.clone();
    static {
        ATR_LF[12] = 0x40;
    }

    public byte[] memory = new byte[16 * 4];
    public byte[] atr = ATR_ULTRALIGHT;
    /** The PACS of the LF card. */
    public byte[] pacs = {0x02, 0x00, 0x26, 0x1A, 0x2B, 0x3C};
    private int blockSize = 4;
    public int csnStatus = 0x9000;
    /** The argument of each command answered, in order. */
    public final List<Integer> arguments = new ArrayList<>();
    private final ByteArrayBuffer in = new ByteArrayBuffer(0);

    public Rs4Reader() {
        memory[10] = 0; // lock bytes 0 and 1: writable
        memory[11] = 0;
        System.arraycopy(new byte[] {(byte) 0xE1, 0x10, 0x06, 0x00}, 0, memory, 12, 4); // capability container
    }

    /** A Mifare Classic 1K on the reader in place of the Ultralight: 64 blocks of 16 bytes, taking the default keys. */
    public static Rs4Reader classic() {
        Rs4Reader reader = new Rs4Reader();
        reader.memory = new byte[64 * 16];
        reader.atr = ATR_CLASSIC_1K;
        reader.blockSize = 16;
        return reader;
    }

    /** The reader's answers to the frames complete among the bytes received so far. */
    public byte[] receive(byte[] bytes) {
        in.append(bytes, 0, bytes.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (UartFrame frame; (frame = UartFrame.getUartFrame(in)) != null; ) {
            UartCommand cmd = frame.payload;
            byte[] answer = UartFrame.buildFrame(0, 128, cmd.command, cmd.argument, 0, answer(cmd));
            out.write(answer, 0, answer.length);
        }
        return out.toByteArray();
    }

    private byte[] answer(UartCommand cmd) {
        byte[] apdu = cmd.body == null ? new byte[0] : cmd.body;
        arguments.add((int) cmd.argument);
        if (cmd.argument == 22 || cmd.argument == 47) { // credential type states: Mifare and beep on
            return withStatus(new byte[] {0x01}, 0x9000);
        }
        if (cmd.argument >= 25 && cmd.argument <= 44) { // the other states: off
            return withStatus(new byte[] {0x00}, 0x9000);
        }
        if (cmd.argument == 19) { // PACS of the LF card
            return withStatus(pacs, 0x9000);
        }
        if (cmd.argument == 5) { // the reader's own ATR command
            return withStatus(atr, 0x9000);
        }
        if (apdu.length >= 2 && apdu[1] == (byte) 0xCA) {
            return withStatus(UID, csnStatus);
        }
        if (apdu.length >= 5 && apdu[1] == (byte) 0xB0) {
            int page = apdu[3];
            return withStatus(Arrays.copyOfRange(memory, page * blockSize, page * blockSize + apdu[4]), 0x9000);
        }
        if (apdu.length >= 5 && apdu[1] == (byte) 0xD6) {
            System.arraycopy(apdu, 5, memory, apdu[3] * blockSize, apdu[4]);
        }
        return withStatus(new byte[0], 0x9000);
    }

    private static byte[] withStatus(byte[] data, int sw) {
        byte[] r = Arrays.copyOf(data, data.length + 2);
        r[data.length] = (byte) (sw >> 8);
        r[data.length + 1] = (byte) sw;
        return r;
    }

    /** The reader's slot change message: 3 a card came, 2 it went. */
    public static byte[] slotChange(int state) {
        byte[] packet = {0x7E, 0x00, 0x50, (byte) state, 0, 0, 0x7E};
        short fcs = UartFrame.calcFcs(packet, 1, 3);
        packet[4] = (byte) (fcs >> 8);
        packet[5] = (byte) fcs;
        return packet;
    }
}
