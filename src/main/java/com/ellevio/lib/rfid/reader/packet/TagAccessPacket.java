/*
 * Decodes a tag-access result body. It reads a sequence number, a memory bank or operation code, a
 * word count, the PC and the CRC, and renders everything from offset 12 onward as a hex data
 * string. Length or conversion failures are logged and rethrown, so a packet is either fully
 * decoded or not created.
 */
package com.ellevio.lib.rfid.reader.packet;

import java.util.Locale;

import com.ellevio.lib.log.Log2;
import com.ellevio.lib.util.ByteUtil;
import com.ellevio.lib.util.HexUtil;
import com.ellevio.lib.rfid.protocol.codes.TagOperation;

public class TagAccessPacket {

    private static final String TAG = TagAccessPacket.class.getSimpleName();

    private int sequence;

    // Properties
    private TagOperation bank;
    private int wordCount;
    private int pc;
    private int crc;
    private String data;

    public TagAccessPacket(byte sequence, byte[] data) {

        // Twelve bytes cover the fixed fields; bytes 10 and 11 are not decoded.
        if (data.length < 12) {
            Log2.error(TAG, "ERROR. $RfidPacketTagAccess() - Failed to invalid data length [%s]", HexUtil.toHexString(data));
            throw new IndexOutOfBoundsException();
        }
        try {
            this.sequence = ByteUtil.toInt(data, 0x00);
            this.bank = TagOperation.fromCode(data[0x04]);
            // Taken as a signed byte and widened, so only counts up to 127 come through as
            // positive values.
            this.wordCount = data[0x05];
            // The signed short is widened to int with its sign kept, so a top bit of 1 gives a
            // negative PC.
            this.pc = ByteUtil.toShort(data, 0x06);
            // Masking with 0xFFFF makes the CRC unsigned, so a short value of -1 becomes 65535.
            this.crc = ByteUtil.toShort(data, 0x08) & 0xFFFF;
            // Everything after the 12-byte fixed part becomes the data string; a 16-byte body
            // yields 4 bytes, which is 8 hex characters.
            this.data = HexUtil.toHex(data, 0x0c, data.length - 0x0c);
        } catch (Exception e) {
            Log2.exception(TAG, e, "ERROR. $RfidPacketTagAccess() - Failed to convert data [%s]", HexUtil.toHexString(data));
            throw e;
        }
    }

    public TagOperation getBank() {
        return bank;
    }

    public int getWordCount() {
        return wordCount;
    }

    public int getPc() {
        return pc;
    }

    public int getCrc() {
        return crc;
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s, %s, %02X, %04X, %d, [%s]", sequence, bank, wordCount, pc, crc, data);
    }
}
