/*
 * Runs Sio51x7Chip against the simulated reader Rs4Reader, with the test itself as the chip's
 * ChipListener. Each frame the chip wants to send is queued in `sent`, and each callback is
 * recorded as a string in `events`. A scenario starts a job on the chip, then runReader answers
 * the queued frames one by one and feeds each reply back into chip.process until no frame is left,
 * so the whole exchange runs on the test thread. Assertions check the last job event, the reader's
 * simulated memory or argument log, and what the chip reported. Most tests first call
 * cardOnReader, which finishes tag reading before the reader reports the card.
 */
package com.garrobex.chip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garrobex.contactless.RS4ContactlessConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The RS4's chip as RS4Scanner drives it, with the reader played by Rs4Reader. */
@RunWith(RobolectricTestRunner.class)
public class Sio51x7ChipTest implements ChipListener {
    /**
     * Synchronized because the config test waits in real time for frames the chip sends after a
     * delay, so frames may be added while runReader is removing them.
     */
    final List<byte[]> sent = java.util.Collections.synchronizedList(new ArrayList<byte[]>());
    /**
     * Not final: the Classic tests swap in Rs4Reader.classic() before any frame is sent, and
     * runReader reads this field on every frame, so the swap takes effect.
     */
    Rs4Reader reader = new Rs4Reader();
    RS4ContactlessConfig configRead;
    byte[] pacs;
    /**
     * Kept in arrival order, because most tests check only the last entry, which is the job result
     * the action ended with.
     */
    final List<String> events = new ArrayList<>();
    /**
     * Built fresh in setUp, so no connection or job state carries over from one test to the next.
     */
    Sio51x7Chip chip;

    @Before
    public void setUp() {
        // The chip holds this test as its listener, so every frame and event it produces lands in
        // the fields above.
        chip = new Sio51x7Chip(this);
    }

    // ChipListener, as RS4Scanner implements it
    public void contactlessConfigRead(RS4ContactlessConfig config) { configRead = config; }
    /**
     * The default reader's card reports type 3 and the Classic reader's card reports type 1; the
     * tests check for these strings.
     */
    public void messageCardDiscovered(BasicTag tag) { events.add("card type " + tag.getCardType()); }
    public void messageCardArrived() { events.add("arrived"); }
    public void messageCardRemoved() { events.add("removed"); }
    public void newPACS(byte[] pacs) { this.pacs = pacs; }
    public void newCSN(String csn) { events.add("csn " + csn); }
    /**
     * Frames are only queued here; runReader is what delivers them to the reader.
     */
    public void sendData(byte[] bytes) { sent.add(bytes); }
    public void showMessage(String txt) { events.add(txt); }
    public void jobDone(int job, int result) { events.add("job " + job + "=" + result); }
    /**
     * No Android context is handed to the chip.
     */
    public Context getContext() { return null; }

    /** Answers what the chip sent, one frame at a time, as the reader would. */
    private void runReader() {
        // A reply can make the chip send further frames, which are appended and answered in turn,
        // first in, first out; the loop ends once a reply causes nothing more to be sent.
        while (!sent.isEmpty()) {
            chip.process(reader.receive(sent.remove(0)));
        }
    }

    /** The reader's slot change message: 3 a card came, 2 it went. */
    private void slotChange(int state) {
        // The reader sends this message unprompted, so it goes straight into process; runReader
        // then answers whatever the chip sends in reaction.
        chip.process(Rs4Reader.slotChange(state));
        runReader();
    }

    private void cardOnReader() {
        // Tag reading has to finish with job 101 result 1 before the slot change, so the card
        // arrives on a chip that is ready for it.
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
        // The CSN is reported as uppercase hex and is also kept as the tag's data.
        assertTrue(events.toString(), events.contains("csn F6E5D4C3B2A104"));
        assertEquals("job 108=1", events.get(events.size() - 1));
        assertEquals("F6E5D4C3B2A104", chip.getTag().getDataHex());
    }

    @Test
    public void replyWithErrorStatusWordFailsTheJob() {
        cardOnReader();
        // The reader now answers the next CSN request with this status word instead of success.
        // The job then ends with 0, and handleTagInfo turns the stored status word into the text
        // checked below.
        reader.csnStatus = 0x6A82;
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
        // The 12 characters written at block 4 are found from byte 16 of the reader's memory.
        assertEquals("HELLO WORLD!", new String(reader.memory, 16, 12));
        assertEquals((byte) 0xE1, reader.memory[12]); // the capability container is left alone

        // The 64 bytes read back start with the hex of the 12 bytes just written.
        chip.readUserData(64);
        runReader();
        assertEquals("job 102=1", events.get(events.size() - 1));
        assertTrue(chip.getTag().getBufferHex(), chip.getTag().getBufferHex().startsWith("48454C4C4F20574F524C4421"));
    }

    @Test
    public void userDataIsWrittenToAClassicAndReadBackOnce() {
        // Replaced before startTagRead, so every frame of this test is answered by the Classic
        // reader.
        reader = Rs4Reader.classic();
        chip.startTagRead();
        runReader();
        slotChange(3);
        assertTrue(events.toString(), events.contains("card type 1"));
        chip.writeUserData(1, "Ana Ruiz/Booth 12");
        runReader();
        assertEquals("job 129=1", events.get(events.size() - 1));
        chip.readUserData(64);
        runReader();
        assertEquals("job 102=1", events.get(events.size() - 1));
        // Zero bytes padding the Classic's blocks come back with the text, so they are dropped
        // before comparing.
        String text = new String(chip.getTag().getBufferBytes()).replace("\0", "");
        assertEquals("Ana Ruiz/Booth 12", text);
    }

    @Test
    public void lockingAClassicEndsTheJobWithoutLockData() {
        reader = Rs4Reader.classic();
        chip.startTagRead();
        runReader();
        slotChange(3);
        chip.sendTransferCommand();
        runReader();
        // A lock on a Classic ends job 110 with result 5, while an Ultralight ends it with 1.
        assertEquals("job 110=5", events.get(events.size() - 1));
    }

    @Test
    public void lockingAnUltralightSetsItsLockBytes() {
        cardOnReader();
        chip.sendTransferCommand();
        runReader();
        assertEquals("job 110=1", events.get(events.size() - 1));
        // Both lock bytes, at memory offsets 10 and 11, are set to all ones.
        assertEquals((byte) 0xFF, reader.memory[10]);
        assertEquals((byte) 0xFF, reader.memory[11]);
    }

    @Test
    public void lockAfterAWriteOnTheSameConnectionSetsTheLockBytes() {
        cardOnReader();
        // A write leaves the connection in a state from which a later lock still succeeds.
        chip.writeUserData(4, "HELLO WORLD!");
        runReader();
        chip.sendTransferCommand();
        runReader();
        assertEquals("job 110=1", events.get(events.size() - 1));
        assertEquals((byte) 0xFF, reader.memory[10]);
    }

    @Test
    public void lfPacsIsRead() {
        cardOnReader();
        chip.sendAuthCommand();
        runReader();
        assertEquals("job 106=1", events.get(events.size() - 1));
        // The PACS bytes reach the listener through newPACS when the job ends with 1.
        assertTrue(Arrays.equals(new byte[] {0x02, 0x00, 0x26, 0x1A, 0x2B, 0x3C}, pacs));
    }

    @Test
    public void contactlessConfigIsReadFromTheReader() {
        // No card is needed: the configuration is read from the reader itself.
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
        // The reader logs each argument it receives: the first two must be 20 and 24, and 58, 12
        // and 6 must appear somewhere after them.
        assertEquals(Arrays.asList(20, 24), reader.arguments.subList(0, 2));
        assertTrue(reader.arguments.toString(), reader.arguments.containsAll(Arrays.asList(58, 12, 6)));
    }

    @Test
    public void removingTheCardEndsTheRunningJob() {
        cardOnReader();
        chip.sendRestoreCommand(); // its reply never comes: the card is taken away
        // Dropping the pending frame means the reader never answers it, so only the removal can
        // end the job.
        sent.clear();
        slotChange(2);
        assertTrue(events.toString(), events.contains("removed"));
        // When the card goes, the running job ends with result 3, and the tag object is still
        // kept.
        assertEquals("job 108=3", events.get(events.size() - 1));
        assertNotNull(chip.getTag());
    }
}
