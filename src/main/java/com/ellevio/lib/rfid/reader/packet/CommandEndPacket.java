/*
 * Decodes the fixed 8-byte body of a command-end packet into a status word at offset 0 and a
 * reason word at offset 4. The string form shows the reason through the error-message table rather
 * than as a raw number.
 */
package com.ellevio.lib.rfid.reader.packet;

import java.util.Locale;

import com.ellevio.lib.log.Log2;
import com.ellevio.lib.util.ByteUtil;
import com.ellevio.lib.util.HexUtil;
import com.ellevio.lib.rfid.protocol.codes.ErrorMessages;

public class CommandEndPacket {

    private static final String TAG = CommandEndPacket.class.getSimpleName();

    private int status;
    private int reason;

    public CommandEndPacket(byte[] data) {
        // Any length other than 8 is logged and throws before either word is read.
        if (data.length != 8) {
            Log2.error(TAG, "ERROR. $RfidPacketCommandEnd() - Failed to invalid data length [%s]", HexUtil.toHexString(data));
            throw new IndexOutOfBoundsException();
        }
        try {
            this.status = ByteUtil.toInt(data, 0x00);
            this.reason = ByteUtil.toInt(data, 0x04);
        } catch (Exception e) {
            // Conversion failures are logged with the raw bytes and rethrown.
            Log2.exception(TAG, e, "ERROR. $RfidPacketCommandEnd() - Failed to convert data [%s]", HexUtil.toHexString(data));
            throw e;
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%d, %s", status, ErrorMessages.describeError(reason));
    }
}
