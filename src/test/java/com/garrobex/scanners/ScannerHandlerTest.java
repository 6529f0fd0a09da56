package com.garrobex.scanners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garrobex.loggerlib.LoggerSinglton;
import com.garrobex.scanners.utils.NMEA;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Drivers picked by device name, fed the bytes a device of that kind sends, as bluetoothspp's parse thread feeds them. */
@RunWith(RobolectricTestRunner.class)
public class ScannerHandlerTest {
    final List<Object> messages = new ArrayList<>();
    final List<String> variables = new ArrayList<>();
    final ScannerCallbacks callbacks = new ScannerCallbacks() {
        public void SendMessage(String address, int msg, int arg, Object obj) { messages.add(msg == 168 ? obj : msg == 103 || msg == 115 ? new String((byte[]) obj) : msg + " " + obj); }
        public void MgapPushVariable(String address, String key, String value) { variables.add(key + "=" + value); }
    };

    private ScannerHandler driver(String name) {
        return new ScannerHandler("00:11:22:33:44:55", name, "com.garrobex.nfcleadcapture", callbacks, 0,
                LoggerSinglton.getInstance(), RuntimeEnvironment.getApplication());
    }

    /** Attaches the bytes and parses; the parsed data, or null when nothing was parsed. */
    private static String feed(ScannerHandler driver, byte[] bytes) {
        ByteArrayBuffer buffer = new ByteArrayBuffer(bytes.length);
        buffer.append(bytes, 0, bytes.length);
        driver.attach(buffer);
        return driver.parse() ? driver.getData() : null;
    }

    /** Plays the reader through the driver's setup: answers each command it sends until no more come. */
    private void answerSetup(ScannerHandler driver, UnaryOperator<String> reply) {
        for (int sent = -1, i = 0; sent != messages.size() && i < 30; i++) {
            sent = messages.size();
            feed(driver, reply.apply(String.valueOf(messages.get(sent - 1))).getBytes(StandardCharsets.US_ASCII));
        }
    }

    @Test
    public void scaleWeightIsCutFromItsPrintout() {
        ScannerHandler scale = driver("DIGIWEIGH Model DWP-101");
        assertEquals(10, scale.getScannerType());
        String printout = "\r\nGROSS     12.50 kg\r\nTARE\r\nNET\r\n\n\n";
        assertEquals("GROSS     12.50 kg", feed(scale, printout.getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void digiweigh102WeightInPoundsComesOutInKilogramsAndALineWithoutGrossIsDropped() {
        ScannerHandler scale = driver("DIGIWEIGH Model DWP-102");
        assertEquals(11, scale.getScannerType());
        assertEquals(null, feed(scale, "TARE      0.00 lb\r".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(String.format("%.02f", 4.54f), feed(driver("DIGIWEIGH Model DWP-102"), "GROSS     10 lb\r".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void gpsPositionsComeFromGllAndFromAGgaAfterAnotherSentenceInTheChunk() {
        ScannerHandler gps = driver("GPS-1");
        feed(gps, "$GPGLL,5047.62399,N,00021.08168,E,114712.00,A,A*72\n".getBytes(StandardCharsets.US_ASCII));
        assertEquals(50.7937, ((NMEA.GPSPosition) messages.get(0)).lat, 0.001);
        feed(gps, ("$GPGSV,1,1,01,07,79,048,42*4A\n"
                + "$GPGGA,053800.72,6049.2494,N,02432.4314,E,1,05,2.0,159.5,M,28.9,M,,*7E\n").getBytes(StandardCharsets.US_ASCII));
        assertEquals(messages.toString(), 2, messages.size());
        assertEquals(60.8208, ((NMEA.GPSPosition) messages.get(1)).lat, 0.001);
    }

    @Test
    public void gpsSentenceGivesAPosition() {
        ScannerHandler gps = driver("GPS-1");
        feed(gps, "$GPGGA,053800.72,6049.2494,N,02432.4314,E,1,05,2.0,159.5,M,28.9,M,,*7E\n".getBytes(StandardCharsets.US_ASCII));
        NMEA.GPSPosition position = (NMEA.GPSPosition) messages.get(messages.size() - 1);
        assertEquals(60.8208, position.lat, 0.001);
        assertEquals(24.5405, position.lon, 0.001);
    }

    @Test
    public void switchBoxReportsPressedSwitchesAndDropsABadChecksum() {
        ScannerHandler box = driver("iRunt-1");
        byte[] frame = new byte[20];
        frame[0] = 2;
        frame[1] = 1;
        frame[3] = 1;
        frame[19] = 4; // 2 + 1 + 1
        assertTrue(feed(box, frame) != null);
        assertEquals(List.of("switch=1+3"), variables);
        frame[19] = 5;
        assertEquals(null, feed(box, frame));
        assertEquals(1, variables.size());
    }

    @Test
    public void runtasaurusLightsTheLedOfThePressedSwitch() {
        ScannerHandler box = driver("Runtasaurus 1");
        byte[] frame = new byte[20];
        frame[0] = 2;
        frame[2] = 1; // switch 2
        frame[19] = 3;
        assertTrue(feed(box, frame) != null);
        byte[] leds = ((String) messages.get(messages.size() - 2)).getBytes(StandardCharsets.ISO_8859_1); // then the state request
        assertEquals(20, leds.length);
        assertEquals(List.of((byte) 100, (byte) 0, (byte) 0, (byte) 30, (byte) 100, (byte) 0),
                List.of(leds[1], leds[2], leds[3], leds[4], leds[5], leds[6])); // LED 1 as it was, LED 2 lit
    }

    @Test
    public void scanfobBarcodeIsCutFromItsFrameAndAStrayAckIsDropped() {
        ScannerHandler scanfob = driver("Scanfob-2006 1");
        assertEquals(3, scanfob.getScannerType());
        assertEquals(null, feed(scanfob, new byte[] {0x06})); // an ACK with no command waiting
        assertEquals("4006381333931", feed(scanfob, "\u00024006381333931\n".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void scanfobReportsTheBatteryLevelOfItsReply() {
        for (String name : new String[] {"Scanfob-2006 1", "Scanfob-i 2Di"}) {
            ScannerHandler scanfob = driver(name);
            ((ScanfobScanner) scanfob.m_Scanner).sendGetBattLvl();
            feed(scanfob, "64%\u0006".getBytes(StandardCharsets.US_ASCII));
            assertTrue(name + messages, messages.contains("125 64%"));
            messages.clear();
        }
    }

    @Test
    public void scannersWithNothingToSetUpReportSetUpAndPostTheNextRead() {
        for (String name : new String[] {"Scanfob-CS3070-0123456789A", "vWand 1"}) {
            ScannerHandler scanner = driver(name);
            scanner.StartConfig(new ScannerParams());
            assertEquals(name, List.of("156 null"), messages);
            assertEquals(name, "4006381333931", feed(scanner, "4006381333931\r".getBytes(StandardCharsets.US_ASCII)));
            messages.clear();
        }
    }

    @Test
    public void kdcBarcodeLosesItsMarkerAndPadding() {
        ScannerHandler kdc = driver("KDC200[012345]");
        assertEquals(1, kdc.getScannerType());
        assertEquals("4006381333931", feed(kdc, "@\u0000\u0000\u00004006381333931\n".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void scaleInPoundsIsReportedInKilograms() {
        ScannerHandler scale = driver("Prime Scales Model PS-IN101");
        assertEquals("ST,GS,  1.13kg", feed(scale, "ST,GS,    2.50lb\r".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void laserScannerAcknowledgesAndDropsItsAckCode() {
        ScannerHandler laser = driver("LaserChamp 1");
        // in LC mode the frame's last four characters are the code echoed back as the ACK
        assertEquals("4006381333931", feed(laser, "\u00024006381333931A1B2\r".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void socketScannerPayloadIsCutFromItsLengthFrame() {
        ScannerHandler chs = driver("Socket CHS 7Xi");
        assertEquals(15, chs.getScannerType());
        byte[] frame = {0x7F, 9, (byte) 0xF3, 0, 0, 0x01, 'A', 'B', 'C', 'D', 0x01, 0x02};
        assertEquals("ABCD", feed(chs, frame));
        // no length byte in front of the frame's identifier: nothing is parsed
        assertEquals(null, feed(driver("Socket CHS 7Xi"), new byte[] {(byte) 0xF3, 0, 0, 0x01, 'A', 'B'}));
    }

    @Test
    public void restockScannerIsAskedItsSerialNumberAndReportsIt() {
        ScannerHandler restock = driver("Restock-0042");
        restock.StartConfig(new ScannerParams());
        assertEquals("ID\r", messages.get(messages.size() - 1)); // the request sent to the scanner
        feed(restock, "ID12345\r".getBytes(StandardCharsets.US_ASCII));
        assertTrue(messages.toString(), messages.contains("109 12345"));
    }

    @Test
    public void uhfReaderIsSetUpThenReportsATagEpc() {
        ScannerHandler uhf = driver("Scanfob-UHF 1");
        assertEquals(6, uhf.getScannerType());
        uhf.StartConfig(new ScannerParams());
        // tag data while a command waits for its response is dropped
        assertEquals(null, feed(uhf, "E20000000000000000000009\r\n".getBytes(StandardCharsets.US_ASCII)));
        // the reader answers each setup command in turn: mode, power, auto-off, then the single read mode
        for (int i = 0; i < 4; i++) feed(uhf, "$:06000000\r\n".getBytes(StandardCharsets.US_ASCII));
        assertTrue(messages.toString(), messages.contains("$:12000E020001000405\r\n"));
        assertEquals("E20000000000000000000001", feed(uhf, "E20000000000000000000001\r\n".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void hfReaderReportsATagUidOnceAndDropsATagLongerThanItsBlock() {
        ScannerHandler idblue = driver("IDBlue_HF 1");
        // header, length of the block, the block (the tag's length at its byte 6, then the tag), a trailing byte
        byte[] packet = {0x70, 0, 0, 0, 0, 0, 15, 0, 0, 0, 0, 0, 0, 8, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, (byte) 0xE0, 0};
        assertEquals("E007060504030201", feed(idblue, packet)); // the UID, last byte first
        assertEquals(null, feed(idblue, new byte[] {0x70})); // and only once
        packet[13] = 9;
        assertEquals(null, feed(driver("IDBlue_HF 1"), packet));
    }

    @Test
    public void uhfReaderReadsTheTidOfTheTagItReports() {
        ScannerHandler uhf = driver("Scanfob-UHF 1");
        ScannerParams params = new ScannerParams();
        params.tid_posting_format = "HEX";
        uhf.StartConfig(params);
        for (int i = 0; i < 4; i++) feed(uhf, "$:06000000\r\n".getBytes(StandardCharsets.US_ASCII));
        // the tag's PC and EPC: the reader is asked for its TID, after switching its read mode
        feed(uhf, "3000E20000000000000000000001\r\n".getBytes(StandardCharsets.US_ASCII));
        feed(uhf, "$:06000000\r\n".getBytes(StandardCharsets.US_ASCII));
        feed(uhf, "$:100000E2801105200074\r\n".getBytes(StandardCharsets.US_ASCII)); // length, code 0, the TID
        assertEquals(List.of("EPC=E20000000000000000000001", "TID=E2801105200074"), variables);
    }

    @Test
    public void u1862ReportsItsBatteryThenTagEpcsButNotItsTriggerEvents() {
        ScannerHandler u1862 = driver("idC-1862 UHF");
        u1862.StartConfig(new ScannerParams());
        answerSetup(u1862, command -> command.equals("#@sys_battery?\r") ? "OK,76,Charging\r" : "OK\r"); // its battery level
        assertTrue(messages.toString(), messages.contains("125 76%"));
        assertEquals(null, feed(u1862, "#@TRIGON\r".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("E20000000000000000000001", feed(u1862, "E20000000000000000000001\r".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void rsaReaderPostsTheEpcOfAnInventoryFrameAndDropsOneWithABadCrc() {
        ScannerHandler rsa = driver("RSA-0001");
        assertEquals(102, rsa.getScannerType());
        rsa.StartConfig(new ScannerParams()); // the inventory command
        // length, address, command (inventory), status, tag count, EPC length, EPC, CRC-16 low and high
        byte[] frame = new byte[20];
        frame[0] = 19;
        frame[2] = 1;
        frame[3] = 1;
        frame[4] = 1;
        frame[5] = 12;
        frame[6] = (byte) 0xE2;
        frame[17] = 1;
        CFRu5103Scanner.applyCRC16(frame);
        byte[] garbled = frame.clone();
        garbled[10] = 0x55;
        feed(rsa, garbled);
        assertEquals(1, messages.size()); // only the inventory command
        feed(rsa, frame);
        assertEquals("E20000000000000000000001", messages.get(1)); // then the next inventory command
    }

    @Test
    public void hfScanfobIsSetToTheChosenAirProtocolAndTriggersInIt() {
        ScannerHandler hf = driver("Scanfob-HF 1");
        assertEquals(7, hf.getScannerType());
        ScannerParams params = new ScannerParams();
        params.rfid_scanfob_nfc_mode = "ISO 15693";
        hf.StartConfig(params);
        answerSetup(hf, command -> command.equals("$:08000F01\r\n") ? "$:08000000\r\n" : "$:06000000\r\n"); // the air protocol's own reply
        assertTrue(messages.toString(), messages.contains("$:08000F01\r\n")); // ISO 15693
        hf.StartRfidSearchTag(params); // the trigger
        assertEquals("$:0800210" + (char) 0x35 + "\r\n", messages.get(messages.size() - 1)); // an ISO 15693 inventory
        int sent = messages.size();
        feed(hf, "E007060504030201\r\n".getBytes(StandardCharsets.US_ASCII)); // the tag read
        assertEquals(List.of("E007060504030201"), messages.subList(sent, messages.size())); // posted once, no trigger again
    }

    @Test
    public void ip30PostsATagEventAndSkipsAReadError() {
        ScannerHandler ip30 = driver("IP30-0001");
        assertEquals(8, ip30.getScannerType());
        ip30.StartConfig(new ScannerParams());
        answerSetup(ip30, command -> "OK>\r\n");
        assertEquals("156 null", messages.get(messages.size() - 1)); // set up
        feed(ip30, "EVT:TAG RDERR\r\n".getBytes(StandardCharsets.US_ASCII));
        feed(ip30, "EVT:TAG HE20000000000000000000001\r\n".getBytes(StandardCharsets.US_ASCII));
        assertEquals(List.of("156 null", "E20000000000000000000001"), messages.subList(messages.size() - 2, messages.size()));
    }

    @Test
    public void ip30PostsEachTagFieldUnderItsOwnName() {
        ScannerHandler ip30 = driver("IP30-0001");
        ScannerParams params = new ScannerParams();
        params.tid_posting_format = "HEX";
        ip30.StartConfig(params);
        answerSetup(ip30, command -> "OK>\r\n");
        assertTrue(messages.toString(), messages.contains("SET STARTREADING = \"READ HEX(2:0,8) EPCID REPORT=EVENT\"\r\n"));
        feed(ip30, "EVT:TAG HE2801105200074 HE20000000000000000000001\r\n".getBytes(StandardCharsets.US_ASCII));
        assertEquals(List.of("TID=E2801105200074", "EPC=E20000000000000000000001"), variables);
    }

    @Test
    public void animalTagNumberIsPosted() {
        ScannerHandler dx1 = driver("DX1-0001");
        feed(dx1, "982000123456789\r".getBytes(StandardCharsets.US_ASCII));
        assertEquals(List.of("982000123456789"), messages);
    }

    /** A WaveTrend reader's 38-byte tag report, its two checksums as the reader computes them. */
    private static byte[] waveTrendReport(int tagId) {
        byte[] frame = new byte[38];
        System.arraycopy(new byte[] {0x55, 0x20, 0x50, 0x01, 0x02}, 0, frame, 0, 5);
        frame[17] = 7;                          // TAC
        frame[20] = 3;                          // CSC
        frame[23] = (byte) (tagId >> 8);        // tag id
        frame[24] = (byte) tagId;
        int sum = frame[8] + frame[9];
        for (int i = 13; i < 26; i++) sum += frame[i];
        frame[28] = (byte) sum;
        byte xor = 0;
        for (int i = 1; i < 37; i++) xor ^= frame[i];
        frame[37] = xor;
        return frame;
    }

    @Test
    public void activeTagReportGivesTagIdAndDropsABadChecksum() {
        ScannerHandler reader = driver("WaveTrend-1");
        byte[] two = new byte[76];
        System.arraycopy(waveTrendReport(258), 0, two, 0, 38);
        System.arraycopy(waveTrendReport(259), 0, two, 38, 38);
        assertEquals("258,3,7", feed(reader, two));
        assertTrue(reader.parse()); // the chunk's second report, as the parse thread asks for it
        assertEquals("259,3,7", reader.getData());
        byte[] garbled = waveTrendReport(260);
        garbled[28]++;
        assertEquals(null, feed(reader, garbled));
    }

    @Test
    public void laserDistanceIsReportedInTheChosenUnit() {
        ScannerHandler disto = driver("DISTO D2 1234");
        ScannerParams params = new ScannerParams();
        params.tag_type = "Feet";
        params.batch_mode = true; // show the unit
        params.bBeep = true;      // round down ...
        params.tid_posting_format = "1/4"; // ... to quarters
        disto.StartConfig(params);
        byte[] uuid = "3ab10101-f831-4395-b29d-570977d5bf94".getBytes(StandardCharsets.US_ASCII);
        byte[] notification = java.nio.ByteBuffer.allocate(40).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .put(uuid).putFloat(2.0f).array();
        ByteArrayBuffer buffer = new ByteArrayBuffer(notification.length);
        buffer.append(notification, 0, notification.length);
        disto.attach_with_characteristic(buffer);
        assertTrue(disto.parse());
        assertEquals(String.format("%.2fft", 6.5f), disto.getDataArray().toString()); // 2 m is 6.56 ft
    }

    @Test
    public void rtsBridgeSwitchesTheLineOnlyAfterItsSettingsAllowIt() {
        ScannerHandler rts = driver("BlueSnap RTS 1");
        assertEquals(33, rts.getScannerType());
        rts.StartConfig(new ScannerParams());
        assertFalse(rts.setRTSline(1, 0)); // the bridge's settings are not read yet
        // the TruConnect mode characteristic reads remote command mode: the bridge is set up
        byte[] mode = (BlueSnapRTSScanner.CHARACTERISTIC_TRUCONNECT_MODE_UUID + "\u0003").getBytes(StandardCharsets.US_ASCII);
        ByteArrayBuffer buffer = new ByteArrayBuffer(mode.length);
        buffer.append(mode, 0, mode.length);
        rts.attach_with_characteristic(buffer);
        rts.parse();
        assertEquals("set sy c h 1\r", messages.get(messages.size() - 1));
        // each reply: the echoed command, the header (code 0, data length), the data
        feed(rts, "set sy c h 1\r\nR000002\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        feed(rts, "set sy c e 1\r\nR000002\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        feed(rts, "get al\r\nR000026\r\nua f     : 0\r\n#  3 stdio\r\n".getBytes(StandardCharsets.US_ASCII));
        assertTrue(rts.setRTSline(1, 0)); // flow control off, GPIO 3 as stdio
        assertEquals("gse 3 0\r", messages.get(messages.size() - 1));
    }

    @Test
    public void wifiBridgeDropsItsGreeting() {
        ScannerHandler bridge = driver("WiSnap");
        assertEquals(100, bridge.getScannerType());
        assertEquals("4711", feed(bridge, "*HELLO*4711".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void scanfobBarcodeFrameBetweenStxAndEtx() {
        ScannerHandler scanfob = driver("Scanfob-i 2Di");
        assertEquals(16, scanfob.getScannerType());
        assertEquals("ABC123", feed(scanfob, "\u0002ABC123\u0003".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void uhfReaderTriggerStartsAnInventoryAndItsImagerPostsBarcodes() {
        ScannerHandler uhf = driver("idChamp-1128");
        assertTrue(uhf.sendStartTrigger());
        assertEquals(".iv -x -ql all -qs s0\r\n", messages.get(messages.size() - 1)); // inventory, session 0
        // its barcode imager's reading comes as a "BC:" line
        feed(uhf, "BC:4006381333931\r".getBytes(StandardCharsets.US_ASCII));
        assertEquals("4006381333931", messages.get(messages.size() - 1));
    }

    @Test
    public void qidFrameIsTakenWhenItsEpcBytesAreNotTextAndWhenAStrayByteComesFirst() throws Exception {
        ScannerHandler qid = driver("qIDmini-1");
        // the header (fixed 1, message id, vendor 0x5358, overall length 28), then the EPC AVP (attribute 17)
        byte[] frame = {0, 1, 0, 5, 0, 0, 0x53, 0x58, 0, 28, 0, 0, 0, 18, 0, 17,
                (byte) 0xE2, (byte) 0x80, 0x11, 0x60, 0x60, 0, 0x02, 0x09, 0x12, 0x34, 0x56, 0x78};
        assertNotNull(feed(qid, frame));
        // the same frame after a stray byte, with the start of the next frame's header behind it
        byte[] stream = Arrays.copyOf(new byte[] {0x7F}, 36);
        System.arraycopy(frame, 0, stream, 1, frame.length);
        System.arraycopy(new byte[] {0, 1, 0, 6, 0, 0, 0x53}, 0, stream, 29, 7);
        ScannerHandler next = driver("qIDmini-1");
        String[] parsed = new String[1];
        Thread reader = new Thread(() -> parsed[0] = feed(next, stream));
        reader.setDaemon(true);
        reader.start();
        reader.join(5000);
        assertNotNull(parsed[0]);
    }
}
