package com.garrobex.reader.ck51;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garrobex.chip.BasicTag;
import com.garrobex.chip.ChipListener;
import com.garrobex.contactless.RS4ContactlessConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The NF2's chip as NF2Scanner drives it; the test plays the reader module, with or without a
 * Mifare Ultralight in its field, answering each frame in the module's framing.
 */
@RunWith(RobolectricTestRunner.class)
public class CK51x7ChipTest implements ChipListener {
    static final byte[] UID = {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6};
    static final byte[] ATQA_ULTRALIGHT = {0x44, 0x00};

    final List<byte[]> sent = new ArrayList<>();
    final List<String> events = new ArrayList<>();
    final byte[] memory = new byte[16 * 4];
    boolean cardInField = true;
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

    private void runReader() {
        while (!sent.isEmpty()) {
            ByteArrayBuffer in = new ByteArrayBuffer(0);
            byte[] frame = sent.remove(0);
            in.append(frame, 0, frame.length);
            LongFrame request = LongUartFrame.fromBuffer(in).frame;
            chip.process(answer(request.command, request.data));
        }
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
            default:
                return LongUartFrame.buildFrame(command, 0, null);
        }
    }

    private void detect() {
        chip.startDetection();
        runReader();
        assertTrue(events.toString(), events.contains("job 101=1"));
        // the module reports a card that came into its field
        chip.process(answer(32, null));
        runReader();
    }

    @Test
    public void cardArrivesAndItsCsnComesOutAsHex() {
        detect();
        assertTrue(events.toString(), events.contains("arrived"));
        assertTrue(events.toString(), events.contains("card 3 04A1B2C3D4E5F6"));
    }

    @Test
    public void userDataOfAnUltralightIsRead() {
        System.arraycopy(new byte[] {(byte) 0xE1, 0x10, 0x06, 0x00}, 0, memory, 12, 4);
        System.arraycopy("HELLO WORLD!".getBytes(), 0, memory, 16, 12);
        detect();
        chip.readUserData(48);
        runReader();
        assertEquals("job 102=1", events.get(events.size() - 1));
        assertTrue(chip.getTag().getBufferHex(), chip.getTag().getBufferHex().startsWith("48454C4C4F20574F524C4421"));
    }

    @Test
    public void readFailsWhenTheCardHasLeftTheField() {
        detect();
        cardInField = false;
        chip.readUserData(48);
        runReader();
        assertTrue(events.toString(), events.contains("job 102=0"));
    }
}
