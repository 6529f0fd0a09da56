/*
 * Decodes an inventory report body. The fixed fields are a sequence number, RSSI and noise bytes
 * converted to decibels, PC and CRC words, and antenna and channel bytes, followed by a
 * variable-length EPC rendered as hex. Only the CRC, the antenna and the EPC have getters; every
 * field appears in the string form.
 */
package com.ellevio.lib.rfid.reader.packet;

import java.util.Locale;

import com.ellevio.lib.log.Log2;
import com.ellevio.lib.util.ByteUtil;
import com.ellevio.lib.util.HexUtil;

public class InventoryPacket {

    private static final String TAG = InventoryPacket.class.getSimpleName();


    private int sequence;
    private double rssi;
    private double noise;
    private short pc;
    private short crc;
    private byte antenna;
    private byte channel;
    private String epc;

    public InventoryPacket(byte flags, byte[] data) {
        // Twelve bytes cover the fixed fields through the channel byte at offset 11; a shorter
        // body is logged and throws.
        if (data.length < 12) {
            Log2.error(TAG, "ERROR. $RfidPacketInventory() - Failed to invalid data length [%s]", HexUtil.toHexString(data));
            throw new IndexOutOfBoundsException();
        }
        try {
            this.sequence = ByteUtil.toInt(data, 0x00);
            this.rssi = rssiFrom(data[0x04]);
            this.noise = noiseFrom(data[0x05]);
            this.pc = ByteUtil.toShort(data, 0x06);
            this.crc = ByteUtil.toShort(data, 0x08);
            this.antenna = data[0x0a];
            this.channel = data[0x0b];
            // The EPC runs from offset 12 to the 2-byte CRC, before the padding bytes that flags
            // bits 6-7 count (the body is whole 32-bit words): a 96-bit EPC comes as 12 + 12 + 2
            // bytes and 2 of padding.
            this.epc = HexUtil.toHex(data, 0x0c, data.length - 0x0e - ((flags >> 6) & 0x03));
        } catch (Exception e) {
            // Unlike the length check, a conversion failure here is only logged, so the packet is
            // still built and any field not yet set keeps its default, for example a null EPC.
            Log2.exception(TAG, e, "ERROR. $RfidPacketInventory() - Failed to convert data [%s]", HexUtil.toHexString(data));
        }
    }

    public short getCrc() {
        return crc;
    }

    public byte getAntenna() {
        return antenna;
    }

    public String getEpc() {
        return epc;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%d, %.2f, %.2f, %d, %d, %d, %d, [%s]", sequence, rssi, noise, pc, crc, antenna, channel, epc);
    }


    /**
     * The upper 5 bits are a power-of-two exponent and the low 3 bits a mantissa, giving
     * 20·log10((m+1)/8·2^e). For 0x48, e is 9 and m is 0, so (1/8)·512 is 64, which gives about
     * 36.12.
     */
    private double rssiFrom(byte rssi) {
        double value = Math.pow(2.0, (byte) (rssi >> 3) & 0x1f);
        return Math.log10(((rssi & 0x07) + 1.0) / Math.pow(2.0, 3.0) * value) * 20.0;
    }

    /**
     * The upper 4 bits are the exponent and the low 4 bits the mantissa, still divided by 8. For
     * 0x30, e is 3 and m is 0, so (1/8)·8 is 1, which gives 0.
     */
    private double noiseFrom(byte noise) {
        double value = Math.pow(2.0, (byte) (noise >> 4) & 0x0f);
        return Math.log10(((noise & 0x0f) + 1.0) / Math.pow(2.0, 3.0) * value) * 20.0;
    }

}
