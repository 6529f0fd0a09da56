package com.garrobex.chip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garrobex.contactless.RS4ContactlessConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The RS4's chip as RS4Scanner drives it; the test plays the reader with a Mifare Ultralight on it,
 * answering each CCID frame the chip sends with a frame of the same framing.
 */
@RunWith(RobolectricTestRunner.class)
public class Sio51x7ChipTest implements ChipListener {
    static final byte[] UID = {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6};
    /** PC/SC ATR of a contactless storage card: ISO 14443 A part 3, Mifare Ultralight. */
    static final byte[] ATR_ULTRALIGHT = {0x3B, (byte) 0x8F, (byte) 0x80, 0x01, (byte) 0x80, 0x4F, 0x0C, (byte) 0xA0,
            0x00, 0x00, 0x03, 0x06, 0x03, 0x00, 0x03, 0x00, 0x00, 0x00, 0x00, 0x68};

    final List<byte[]> sent = java.util.Collections.synchronizedList(new ArrayList<byte[]>());
    final List<Integer> reader = new ArrayList<>();
    RS4ContactlessConfig configRead;
    byte[] pacs;
    final List<String> events = new ArrayList<>();
    final byte[] memory = new byte[16 * 4];
    int csnStatus = 0x9000;
    Sio51x7Chip chip;

    @Before
    public void setUp() {
        memory[10] = 0; // lock bytes 0 and 1: writable
        memory[11] = 0;
        System.arraycopy(new byte[] {(byte) 0xE1, 0x10, 0x06, 0x00}, 0, memory, 12, 4); // capability container
        chip = new Sio51x7Chip(this);
    }

    // ChipListener, as RS4Scanner implements it
    public void contactlessConfigRead(RS4ContactlessConfig config) { configRead = config; }
    public void messageCardDiscovered(BasicTag tag) { events.add("card type " + tag.getCardType()); }
    public void messageCardArrived() { events.add("arrived"); }
    public void messageCardRemoved() { events.add("removed"); }
    public void newPACS(byte[] pacs) { this.pacs = pacs; }
    public void newCSN(String csn) { events.add("csn " + csn); }
    public void sendData(byte[] bytes) { sent.add(bytes); }
    public void showMessage(String txt) { events.add(txt); }
    public void jobDone(int job, int result) { events.add("job " + job + "=" + result); }
    public Context getContext() { return null; }

    /** Answers what the chip sent, one frame at a time, as the reader would. */
    private void runReader() {
        while (!sent.isEmpty()) {
            ByteArrayBuffer in = new ByteArrayBuffer(0);
            byte[] frame = sent.remove(0);
            in.append(frame, 0, frame.length);
            UartCommand cmd = UartFrame.getUartFrame(in).payload;
            // a CCID reader echoes the slot and the sequence number of the message it answers
            chip.process(UartFrame.buildFrame(0, 128, cmd.command, cmd.argument, 0, answer(cmd)));
        }
    }

    private byte[] answer(UartCommand cmd) {
        byte[] apdu = cmd.body == null ? new byte[0] : cmd.body;
        reader.add((int) cmd.argument);
        if (cmd.argument == 22 || cmd.argument == 47) { // credential type states: Mifare and beep on
            return withStatus(new byte[] {0x01}, 0x9000);
        }
        if (cmd.argument >= 25 && cmd.argument <= 44) { // the other states: off
            return withStatus(new byte[] {0x00}, 0x9000);
        }
        if (cmd.argument == 19) { // PACS of the LF card
            return withStatus(new byte[] {0x02, 0x00, 0x26, 0x1A, 0x2B, 0x3C}, 0x9000);
        }
        if (cmd.argument == 5) { // the reader's own ATR command
            return withStatus(ATR_ULTRALIGHT, 0x9000);
        }
        if (apdu.length >= 2 && apdu[1] == (byte) 0xCA) {
            return withStatus(UID, csnStatus);
        }
        if (apdu.length >= 5 && apdu[1] == (byte) 0xB0) {
            int page = apdu[3];
            return withStatus(Arrays.copyOfRange(memory, page * 4, page * 4 + apdu[4]), 0x9000);
        }
        if (apdu.length >= 5 && apdu[1] == (byte) 0xD6) {
            System.arraycopy(apdu, 5, memory, apdu[3] * 4, apdu[4]);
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
    private void slotChange(int state) {
        byte[] packet = {0x7E, 0x00, 0x50, (byte) state, 0, 0, 0x7E};
        short fcs = UartFrame.calcFcs(packet, 1, 3);
        packet[4] = (byte) (fcs >> 8);
        packet[5] = (byte) fcs;
        chip.process(packet);
        runReader();
    }

    private void cardOnReader() {
        chip.startTagRead();
        runReader();
        assertTrue(events.toString(), events.contains("job 101=1"));
        slotChange(3);
        assertTrue(events.toString(), events.contains("arrived"));
        assertTrue(events.toString(), events.contains("card type 3"));
    }

    @Test
    public void cardArrivesAndItsCsnComesOutAsHex() {
        cardOnReader();
        chip.sendRestoreCommand();
        runReader();
        assertTrue(events.toString(), events.contains("csn F6E5D4C3B2A104"));
        assertEquals("job 108=1", events.get(events.size() - 1));
        assertEquals("F6E5D4C3B2A104", chip.getTag().getDataHex());
    }

    @Test
    public void replyWithErrorStatusWordFailsTheJob() {
        cardOnReader();
        csnStatus = 0x6A82;
        chip.sendRestoreCommand();
        runReader();
        assertEquals("job 108=0", events.get(events.size() - 1));
        assertEquals("Card or block not found", Sio51x7Chip.handleTagInfo(chip.getStatusWord()));
    }

    @Test
    public void userDataIsWrittenToTheTagAndReadBack() {
        cardOnReader();
        chip.writeUserData(4, "HELLO WORLD!");
        runReader();
        assertEquals("job 129=1", events.get(events.size() - 1));
        assertEquals("HELLO WORLD!", new String(memory, 16, 12));
        assertEquals((byte) 0xE1, memory[12]); // the capability container is left alone

        chip.readUserData(64);
        runReader();
        assertEquals("job 102=1", events.get(events.size() - 1));
        assertTrue(chip.getTag().getBufferHex(), chip.getTag().getBufferHex().startsWith("48454C4C4F20574F524C4421"));
    }

    @Test
    public void lockingAnUltralightSetsItsLockBytes() {
        cardOnReader();
        chip.sendTransferCommand();
        runReader();
        assertEquals("job 110=1", events.get(events.size() - 1));
        assertEquals((byte) 0xFF, memory[10]);
        assertEquals((byte) 0xFF, memory[11]);
    }

    @Test
    public void lfPacsIsRead() {
        cardOnReader();
        chip.sendAuthCommand();
        runReader();
        assertEquals("job 106=1", events.get(events.size() - 1));
        assertTrue(Arrays.equals(new byte[] {0x02, 0x00, 0x26, 0x1A, 0x2B, 0x3C}, pacs));
    }

    @Test
    public void contactlessConfigIsReadFromTheReader() {
        chip.startContactlessConfigRead();
        runReader();
        assertEquals("job 105=1", events.get(events.size() - 1));
        assertTrue(configRead.getMifareEnabled());
        assertTrue(configRead.getBeepEnabled());
        assertTrue(!configRead.getFelicaEnabled() && !configRead.getPollingEnabled());
    }

    @Test
    public void contactlessConfigIsWrittenAppliedAndTheReaderReset() throws Exception {
        RS4ContactlessConfig config = new RS4ContactlessConfig();
        config.setMifareEnabled(true);
        config.setFelicaEnabled(false);
        chip.setContactlessConfig(config);
        // the keys are loaded again 1.5 s after the reset
        for (int i = 0; i < 50 && !events.contains("job 104=1"); i++) {
            runReader();
            Thread.sleep(100);
        }
        assertTrue(events.toString(), events.contains("job 104=1"));
        assertEquals(Arrays.asList(20, 24), reader.subList(0, 2));
        assertTrue(reader.toString(), reader.containsAll(Arrays.asList(58, 12, 6)));
    }

    @Test
    public void removingTheCardEndsTheRunningJob() {
        cardOnReader();
        chip.sendRestoreCommand(); // its reply never comes: the card is taken away
        sent.clear();
        slotChange(2);
        assertTrue(events.toString(), events.contains("removed"));
        assertEquals("job 108=3", events.get(events.size() - 1));
        assertNotNull(chip.getTag());
    }
}
