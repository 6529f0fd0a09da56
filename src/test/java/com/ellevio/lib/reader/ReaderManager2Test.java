/*
 * Tests the reader that ReaderManager2 hands out on an XC1003 against a module thread on the other
 * end of a serial line. The thread reads fixed 8-byte requests and answers three of them: register
 * reads, the serial number request and cancel. It stores register writes and sends no reply to
 * them. A write of 0x0F to register 0xF000 makes it send a burst of inventory packets. The
 * listener turns each reader callback into a string in events, and await idles the main looper
 * until the expected string shows up. Each test connects first, then drives the reader and checks
 * events or the values the reader reports.
 */
package com.ellevio.lib.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ellevio.lib.reader.event.ReaderListener;
import com.ellevio.lib.reader.rfid.params.PowerRange;
import com.ellevio.lib.reader.rfid.types.ReaderAction;
import com.ellevio.lib.reader.rfid.types.ReaderError;
import com.ellevio.lib.reader.rfid.types.ReaderState;
import com.ellevio.lib.rfid.ModuleReader;
import com.ellevio.lib.system.comm.SerialPort;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * The built-in UHF reader as XC1003Reader drives it on an XC1003 handheld; the test plays the
 * module on the other end of its UART (MAC register access and Gen2 inventory packets).
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderManager2Test {
    /**
     * The EPC as 24 hex digits, which is 12 bytes. inventory() parses these into the tag packet,
     * and the tests expect the same text back in a "tag " event.
     */
    static final String EPC = "300833B2DDD9014000000001";

    /**
     * Written by listener callbacks, which run on the main looper. The test thread reads and
     * clears it between idles, so no locking is needed.
     */
    final List<String> events = new ArrayList<>();
    Module module;
    Reader reader;

    /** The UHF module: answers register reads, keeps register writes, runs inventory commands. */
    static class Module extends Thread {
        /**
         * Judging by its use here, toModule carries the reader's requests and fromModule carries
         * the module's replies.
         */
        final SerialPort.Line line = SerialPort.line("/dev/ttyMT1");
        final Map<Integer, Integer> registers = new HashMap<>();
        /**
         * Volatile because stop() clears it from the test thread while the module thread polls it.
         */
        volatile boolean running = true;
        /**
         * Read only by inventory(), so the connection handshake is the same whether or not a test
         * sets it.
         */
        volatile boolean sendBadPacket;

        Module() {
            // the line outlives a test: drop what an earlier test left on it
            byte[] stale = new byte[256];
            // Keeps reading until a read in each direction returns nothing, so a reply left over
            // from an earlier test is not taken as one to this test's requests.
            while (line.fromModule.read(stale, 0, stale.length, 0) > 0 || line.toModule.read(stale, 0, stale.length, 0) > 0) { }
            registers.put(0x0000, 0x02010300); // MAC_VER v2.1.3
            registers.put(0x0706, 300);        // RF power above the module's range
        }

        @Override
        public void run() {
            byte[] request = new byte[8];
            while (running) {
                // Gathers one request from partial reads. The short wait of 100 makes the loop
                // check running often, and a request cut short when running goes false is dropped.
                int n = 0;
                while (running && n < 8) {
                    int r = line.toModule.read(request, n, 8 - n, 100);
                    if (r > 0) n += r;
                }
                if (n == 8) answer(request);
            }
        }

        private void send(byte[] data) {
            line.fromModule.write(data, 0, data.length);
        }

        /**
         * Little-endian 16 bits. For example, bytes 0x06, 0x07 give 0x0706.
         */
        private static int le16(byte[] b, int o) {
            return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8;
        }

        /**
         * Two little-endian halves. For example, bytes 0x0F, 0, 0, 0 give 0x0F.
         */
        private static int le32(byte[] b, int o) {
            return le16(b, o) | le16(b, o + 2) << 16;
        }

        /**
         * Bytes 0 and 1 select the operation, bytes 2 and 3 carry a register address, and bytes 4
         * to 7 carry a value. Requests that match none of the branches get no answer.
         */
        private void answer(byte[] req) {
            // The first byte counts the whole reply. For example, "ATM500S-1" is 9 chars, which is
            // 18 bytes in UTF-16LE, so the reply is 20 bytes.
            if ((req[0] & 0xFF) == 0xC0 && req[1] == 0x06) { // serial number: length, 0x03, UTF-16LE
                byte[] text = "ATM500S-1".getBytes(StandardCharsets.UTF_16LE);
                byte[] reply = new byte[text.length + 2];
                reply[0] = (byte) reply.length;
                reply[1] = 0x03;
                System.arraycopy(text, 0, reply, 2, text.length);
                send(reply);
            } else if (req[0] == 0x00 && req[1] == 0x00) { // register read
                int address = le16(req, 2);
                // The reply echoes the request with the value put into bytes 4 to 7, lowest byte
                // first. For example, register 0x0706 holding 300 gives 2C 01 00 00.
                byte[] reply = req.clone();
                int value = registers.getOrDefault(address, 0);
                for (int i = 0; i < 4; i++) reply[4 + i] = (byte) (value >> (8 * i));
                send(reply);
            } else if (req[0] == 0x01 && req[1] == 0x00) { // register write
                int address = le16(req, 2);
                registers.put(address, le32(req, 4));
                // Runs on the module thread, so every inventory packet is written before the next
                // request is read.
                if (address == 0xF000 && le32(req, 4) == 0x0F) inventory();
            } else if (req[0] == 0x40 && req[1] == 0x01) { // cancel
                send(packet(0x0001, 0, new byte[8]));
            }
        }

        /**
         * Sends a type 0x0000 packet whose body starts with the 0x0F that was written, then a tag
         * packet, then a type 0x0001 packet.
         */
        private void inventory() {
            send(packet(0x0000, 0, new byte[] {0x0F, 0, 0, 0, 0, 0, 0, 0}));
            if (sendBadPacket) {
                // The first byte is 0x02, while packet() always writes 0x01. The early return
                // means neither a tag nor a 0x0001 packet follows, so any "action Stop" the test
                // sees comes from the reader alone.
                send(new byte[] {0x02, 0, 0x05, 0, 0x07, 0, 0, 0}); // unknown packet version
                return;
            }
            // fixed fields, the EPC, its CRC, then 2 bytes of padding to a whole word
            byte[] body = new byte[28];
            // The body is 28 bytes, which is 7 words. Bytes 12 to 23 hold the EPC, 24 and 25 stay
            // zero, and 26 and 27 are the padding.
            body[4] = (byte) 0xC0;
            body[6] = 0x30;                 // PC
            body[8] = 0x12;                 // CRC
            body[9] = 0x34;
            body[10] = 1;                   // antenna
            for (int i = 0; i < 12; i++) {
                body[12 + i] = (byte) Integer.parseInt(EPC.substring(2 * i, 2 * i + 2), 16);
            }
            // Byte 1 of the header becomes 2 << 6, which is 0x80.
            send(packet(0x0005, 2 << 6, body));
            send(packet(0x0001, 0, new byte[8]));
        }

        /**
         * Builds an 8-byte header followed by the body. The header holds version 0x01, the flags,
         * the type little-endian in bytes 2 and 3, and the body length in 4-byte words in byte 4,
         * with bytes 5 to 7 left zero. The body length must be a multiple of 4, since the word
         * count is truncated. For example, 28 bytes give 7 and 8 bytes give 2.
         */
        static byte[] packet(int type, int flags, byte[] body) {
            byte[] p = new byte[8 + body.length];
            p[0] = 0x01;
            p[1] = (byte) flags;
            p[2] = (byte) type;
            p[3] = (byte) (type >> 8);
            p[4] = (byte) (body.length / 4);
            System.arraycopy(body, 0, p, 8, body.length);
            return p;
        }
    }

    final ReaderListener listener = new ReaderListener() {
        public void onReaderStateChanged(Reader module, ReaderState state) { events.add("state " + state); }
        public void onReaderActionChanged(Reader module, ReaderAction action) { events.add("action " + action); }
        public void onReaderReadTag(Reader module, String epc, float rssi, float distance) { events.add("tag " + epc); }
        public void onReaderResult(Reader module, ReaderError result, ReaderAction action, String epc, String data,
                float rssi, float distance) { events.add("result " + result); }
    };

    /**
     * The model is set and the module is answering before getInstance runs. Whatever detection the
     * manager does then meets an XC1003 and a live line.
     */
    @Before
    public void startModuleAndReader() {
        ShadowBuild.setModel("XC1003");
        module = new Module();
        module.start();
        reader = ReaderManager2.getInstance();
        reader.addListener(listener);
    }

    /**
     * Releases the reader before the module thread stops. The thread notices running is false
     * within one 100 wait.
     */
    @After
    public void stop() {
        ReaderManager2.release();
        module.running = false;
    }

    /**
     * Tries up to 500 rounds of 20 ms, about 10 s. Each round idles the main looper so that posted
     * listener callbacks run. If it fails, the message is the event list.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(events.toString(), condition.getAsBoolean());
    }

    private void connect() throws Exception {
        // what the module detection posted is not this connection's news
        shadowOf(Looper.getMainLooper()).idle();
        // connect() returning true is not enough. The Connected state comes later through the main
        // looper, so the test waits for it.
        events.clear();
        assertTrue(reader.connect());
        await(() -> events.contains("state Connected"));
    }

    @Test
    public void detectedModuleConnectsAndInventoryDeliversTheTagsEpc() throws Exception {
        assertTrue(reader instanceof ModuleReader);
        connect();
        assertEquals("XC1003-1 v2.1.3", reader.getFirmwareVersion());
        assertEquals(ReaderError.NoError, reader.readEpc6cTag());
        await(() -> events.contains("tag " + EPC));
        await(() -> events.contains("action Stop"));
    }

    @Test
    public void packetTheProtocolRejectsEndsTheCommandWithoutATag() throws Exception {
        connect();
        // Set after connect, so only the inventory that follows sends the bad packet.
        module.sendBadPacket = true;
        assertEquals(ReaderError.NoError, reader.readEpc6cTag());
        await(() -> events.contains("action Stop"));
        assertFalse(events.toString(), events.stream().anyMatch(e -> e.startsWith("tag ")));
    }

    @Test
    public void powerLevelIsKeptInsideTheModulesPowerRange() throws Exception {
        connect();
        PowerRange range = reader.getPowerRange();
        assertEquals(100, range.getMin());
        assertEquals(260, range.getMax());
        assertEquals(260, reader.getPowerLevel()); // the power level, clamped from the module's 300
    }

    /**
     * Each getInstance must be matched by one release. The test checks that an extra release,
     * counted here as a client that got no reader, does not end the reader of the next two
     * clients.
     */
    @Test
    public void releaseByAClientThatGotNoReaderLeavesTheNextClientsReaderAlive() {
        ReaderManager2.release();
        ReaderManager2.release(); // a client whose getInstance found no reader
        reader = ReaderManager2.getInstance();
        // A second getInstance hands back the same instance, so two clients now hold it.
        assertSame(reader, ReaderManager2.getInstance());
        ReaderManager2.release(); // one of the two clients is done
        assertSame(reader, ReaderManager2.getInstance());
        ReaderManager2.release();
    }
}
