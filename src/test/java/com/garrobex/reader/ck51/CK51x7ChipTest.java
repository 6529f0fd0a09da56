/*
 * Tests CK51x7Chip against the simulated reader module Nf2Module, with the test class itself as
 * the chip's listener. Each frame the chip sends lands in sent, and runReader passes it to the
 * module, whose answer goes back into chip.process until no frame is pending. Listener callbacks
 * are recorded as text in events, with job results as "job N=R", and the tests assert on them.
 * Tests that need another card swap module before their first exchange, because the chip never
 * holds the module and only the test carries frames between them.
 */
package com.garrobex.reader.ck51;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garrobex.chip.BasicTag;
import com.garrobex.chip.ChipListener;
import com.garrobex.contactless.RS4ContactlessConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The NF2's chip as NF2Scanner drives it, with the reader module played by Nf2Module. */
@RunWith(RobolectricTestRunner.class)
public class CK51x7ChipTest implements ChipListener {
    /**
     * Frames the chip has sent and the module has not yet answered, drained first in, first out.
     */
    final List<byte[]> sent = new ArrayList<>();
    final List<String> events = new ArrayList<>();
    /**
     * Not final so a test can replace it with a Classic, DESFire or ISO 15693 module before
     * detection starts.
     */
    Nf2Module module = new Nf2Module();
    final CK51x7Chip chip = new CK51x7Chip(this);

    public void contactlessConfigRead(RS4ContactlessConfig config) { }
    public void messageCardDiscovered(BasicTag tag) { events.add("card " + tag.getCardType() + " " + tag.getDataHex()); }
    public void messageCardArrived() { events.add("arrived"); }
    public void messageCardRemoved() { }
    public void newPACS(byte[] pacs) { }
    public void newCSN(String csn) { }
    public void sendData(byte[] bytes) { sent.add(bytes); }
    public void showMessage(String txt) { events.add(txt); }
    public void jobDone(int job, int result) { events.add("job " + job + "=" + result); }
    public Context getContext() { return null; }

    /**
     * Answers can make the chip send further frames; they join sent during the loop, so one call
     * runs a whole exchange to its end.
     */
    private void runReader() {
        while (!sent.isEmpty()) {
            chip.process(module.receive(sent.remove(0)));
        }
    }

    private void detect() {
        chip.startDetection();
        runReader();
        // Detection must report job 101 with result 1 before a card is offered.
        assertTrue(events.toString(), events.contains("job 101=1"));
        // the module reports a card that came into its field
        chip.process(module.cardArrives());
        runReader();
    }

    /** Writes the text as user data, then reads back the size given; both jobs succeed. Returns the text read. */
    private String writeThenRead(String text, int size) {
        chip.writeUserData(1, text);
        runReader();
        assertTrue(events.toString(), events.contains("job 129=1"));
        chip.readUserData(size);
        runReader();
        assertEquals("job 102=1", events.get(events.size() - 1));
        // The buffer holds the requested size, so a short text comes back padded with zero bytes:
        // reading 16 bytes after writing "Lead 78" leaves 9 zeros to strip.
        return new String(chip.getTag().getBufferBytes()).replace("\0", "");
    }

    @Test
    public void cardArrivesAndItsCsnComesOutAsHex() {
        detect();
        assertTrue(events.toString(), events.contains("arrived"));
        assertTrue(events.toString(), events.contains("card 3 04A1B2C3D4E5F6"));
    }

    @Test
    public void userDataOfAnUltralightIsRead() {
        // Page 3 starts at byte 12 (3 × 4) and gets four bytes; the text starts on page 4, at byte
        // 16.
        System.arraycopy(new byte[] {(byte) 0xE1, 0x10, 0x06, 0x00}, 0, module.memory, 12, 4);
        System.arraycopy("HELLO WORLD!".getBytes(), 0, module.memory, 16, 12);
        detect();
        chip.readUserData(48);
        runReader();
        assertEquals("job 102=1", events.get(events.size() - 1));
        // The expected hex is the twelve bytes of the text placed on page 4.
        assertTrue(chip.getTag().getBufferHex(), chip.getTag().getBufferHex().startsWith("48454C4C4F20574F524C4421"));
    }

    @Test
    public void userDataIsWrittenToAClassicAndReadBackOnce() {
        // Swapped before detect, so the card reports the Classic ATQA and comes out as card type
        // 1.
        module = Nf2Module.classic();
        detect();
        assertTrue(events.toString(), events.contains("card 1 04A1B2C3D4E5F6"));
        assertEquals("Ana Ruíz/Booth 12", writeThenRead("Ana Ruíz/Booth 12", 128)); // í takes two bytes
    }

    @Test
    public void classicWriteThatFailsWithTheFirstKeyIsRetriedWithTheNext() {
        module = Nf2Module.classic();
        // Sector 0's trailer now holds KEY_A0 instead of all FF, so the module refuses any block 0
        // to 3 frame made with the all-FF key.
        module.setKeyA(0, BasicTag.KEY_A0);
        detect();
        assertEquals("Lead 78", writeThenRead("Lead 78", 16));
    }

    @Test
    public void userDataIsWrittenToAnIso15693LabelAndReadBack() {
        module = Nf2Module.iso15693();
        // An ISO 15693 label is announced by the module's inventory answer, not by cardArrives, so
        // detect() is not used.
        chip.startDetection();
        runReader();
        chip.process(module.labelArrives());
        runReader();
        assertTrue(events.toString(), events.contains("arrived"));
        assertEquals("Lead 9020", writeThenRead("Lead 9020", 12));
    }

    @Test
    public void desfireReadStopsAtTheSizeAskedFor() {
        // Each byte equals its offset, so data from a wrong offset or past byte 63 shows in the
        // comparison.
        byte[] file = new byte[160];
        for (int i = 0; i < file.length; i++) file[i] = (byte) i;
        module = Nf2Module.desfire(file);
        detect();
        chip.readUserData(64);
        runReader();
        assertEquals("job 102=1", events.get(events.size() - 1));
        assertEquals(java.util.Arrays.toString(java.util.Arrays.copyOf(file, 64)), java.util.Arrays.toString(chip.getTag().getBufferBytes()));
    }

    @Test
    public void desfireErrorIsShownWithItsMessage() {
        module = Nf2Module.desfire(new byte[16]);
        module.desfireStatus = (byte) 0xA0; // the application is not on the card
        detect();
        chip.readUserData(16);
        runReader();
        // The message must also be non-empty, so the check cannot pass on an empty event.
        assertTrue(events.toString(), events.contains(DesfireErrorMessages.messageFor(0xA0)) && !DesfireErrorMessages.messageFor(0xA0).isEmpty());
    }

    @Test
    public void readFailsWhenTheCardHasLeftTheField() {
        detect();
        // The module now answers the card request with an error frame, and the read must end as
        // job 102 with result 0.
        module.cardInField = false;
        chip.readUserData(48);
        runReader();
        assertTrue(events.toString(), events.contains("job 102=0"));
    }
}
