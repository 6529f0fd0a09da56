/*
 * Decodes the fixed 8-byte body of a command-begin packet. It reads an enabled flag from the
 * packet flags, a command code from the 32-bit word at offset 0 and a value from the word at
 * offset 4. Any length or conversion failure is logged with the raw bytes and then rethrown to the
 * caller.
 */
package com.ellevio.lib.rfid.reader.packet;

import java.util.Locale;

import com.ellevio.lib.log.Log2;
import com.ellevio.lib.util.ByteUtil;
import com.ellevio.lib.util.HexUtil;
import com.ellevio.lib.rfid.protocol.codes.CommandCode;

public class CommandBeginPacket {

    private static final String TAG = CommandBeginPacket.class.getSimpleName();

    private boolean enabled;
    private CommandCode command;
    private int value;

    public CommandBeginPacket(byte flags, byte[] data) {
        // Exactly 8 bytes are required so that both 4-byte reads, at offsets 0 and 4, stay in
        // range.
        if (data.length != 8) {
            Log2.error(TAG, "ERROR. $RfidPacketCommandBegin() - Failed to invalid data length [%s]", HexUtil.toHexString(data));
            throw new IndexOutOfBoundsException();
        }
        // Only bit 0 of the flags counts, so flags 0x81 and 0x01 both give enabled true.
        boolean enabled = (flags & 0x01) == 0x01;
        try {
            this.enabled = enabled;
            this.command = CommandCode.fromCode(ByteUtil.toInt(data, 0x00));
            this.value = ByteUtil.toInt(data, 0x04);
        } catch (Exception e) {
            // The exception is rethrown after logging, so the caller never receives a partly
            // filled packet.
            Log2.exception(TAG, e, "ERROR. $RfidPacketCommandBegin() - Failed to convert data [%s]", HexUtil.toHexString(data));
            throw e;
        }
    }

    public CommandCode getCommand() {
        return command;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s, %d", command, value);
    }

}
