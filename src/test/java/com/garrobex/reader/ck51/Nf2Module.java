package com.garrobex.reader.ck51;

import com.garrobex.chip.BasicTag;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Plays the NF2's reader module for tests: it answers each frame in the module's framing, with or
 * without a Mifare Ultralight (or a Classic, or a DESFire) in its field, and keeps the pages written to that card.
 */
public class Nf2Module {
    static final byte[] UID = {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6};
    static final byte[] ATQA_ULTRALIGHT = {0x44, 0x00};

    static final byte[] ATQA_CLASSIC = {0x04, 0x00};
    static final byte[] ATQA_DESFIRE = {0x44, 0x03};

    public byte[] memory = new byte[16 * 4];
    private byte[] atqa = ATQA_ULTRALIGHT;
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

    /** A Mifare Classic 1K in the field in place of the Ultralight: 64 blocks of 16 bytes, each sector opened by key A FF..FF. */
    public static Nf2Module classic() {
        Nf2Module module = new Nf2Module();
        module.memory = new byte[64 * 16];
        for (int sector = 0; sector < 16; sector++) module.setKeyA(sector, BasicTag.KEY_ALL_FF);
        module.atqa = ATQA_CLASSIC;
        return module;
    }

    /** Puts the key A of a Classic's sector in its trailer block. */
    public void setKeyA(int sector, byte[] key) {
        System.arraycopy(key, 0, memory, (sector * 4 + 3) * 16, 6);
    }

    /** The keys loaded into the module's slots (45: slot, key). */
    private final Map<Integer, byte[]> keys = new HashMap<>();

    /**
     * Whether the key that a Classic block frame names (flags: bit 0 key B, the slot from bit 2) opens the block's
     * sector. Under the transport access bits key B is readable data, so only key A opens a sector.
     */
    private boolean opens(byte flags, byte block) {
        int trailer = (block / 4 * 4 + 3) * 16;
        return (flags & 1) == 0 && Arrays.equals(keys.get(flags >> 2 & 0x3F), Arrays.copyOfRange(memory, trailer, trailer + 6));
    }

    /** A DESFire in the field in place of the Ultralight, its application's data file as given. */
    public static Nf2Module desfire(byte[] file) {
        Nf2Module module = new Nf2Module();
        module.memory = file;
        module.atqa = ATQA_DESFIRE;
        return module;
    }

    /** The DESFire's status for selecting its application: 0 when it has it. */
    public byte desfireStatus = 0;

    /** An ISO 15693 label in the field in place of the Ultralight: 16 blocks of 4 bytes. */
    public static Nf2Module iso15693() {
        Nf2Module module = new Nf2Module();
        module.iso15693 = true;
        return module;
    }

    private boolean iso15693;

    /** What the module reports when an ISO 15693 label comes into its field: its inventory. */
    public byte[] labelArrives() {
        return answer(92, null);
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
                card.append(atqa, 0, 2);
                card.append(0x00);
                return LongUartFrame.buildFrame(32, 0, card.toByteArray());
            case 45: // load a key into a slot: slot, key
                keys.put((int) data[0], Arrays.copyOfRange(data, 1, 7));
                return LongUartFrame.buildFrame(45, 0, null);
            case 33: // Mifare Classic read: flags, block, key; the block
                if (!opens(data[0], data[1])) {
                    return LongUartFrame.buildFrame(-34, 1, null);
                }
                return LongUartFrame.buildFrame(33, 0, Arrays.copyOfRange(memory, data[1] * 16, data[1] * 16 + 16));
            case 34: // Mifare Classic write: flags, block, key, the block's 16 bytes
                if (iso15693 || !opens(data[0], data[1])) {
                    return LongUartFrame.buildFrame(-35, 1, null);
                }
                System.arraycopy(data, 8, memory, data[1] * 16, 16);
                return LongUartFrame.buildFrame(34, 0, null);
            case 85: // ISO 15693 write: flags, block, 4 bytes
                System.arraycopy(data, 2, memory, data[1] * 4, 4);
                return LongUartFrame.buildFrame(85, 0, null);
            case 92: { // ISO 15693 inventory: a flags byte, then the label's 8-byte UID
                byte[] inventory = new byte[9];
                System.arraycopy(UID, 0, inventory, 1, UID.length);
                inventory[8] = (byte) 0xE0;
                return LongUartFrame.buildFrame(92, 0, inventory);
            }
            case 84: // ISO 15693 read: the block given
                return LongUartFrame.buildFrame(84, 0, Arrays.copyOfRange(memory, data[0] * 4, data[0] * 4 + 4));
            case -104: // DESFire select application
                return LongUartFrame.buildFrame(-104, 0, new byte[] {desfireStatus});
            case -92: { // DESFire read data at the offset given (3 bytes, low first): status, 8 bytes; past the file a boundary error
                int at = (data[1] & 0xFF) | (data[2] & 0xFF) << 8;
                if (at >= memory.length) {
                    return LongUartFrame.buildFrame(-92, 0, new byte[] {(byte) 0xBE});
                }
                byte[] reply = new byte[9];
                System.arraycopy(memory, at, reply, 1, Math.min(8, memory.length - at));
                return LongUartFrame.buildFrame(-92, 0, reply);
            }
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
