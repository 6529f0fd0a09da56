/*
 * Checks an 8-byte packet header against a table of allowed payload lengths. The table is keyed
 * first by packet class, read from byte 3, and then by packet type, read from byte 2. The
 * constructor fills that two-level table once. checkHeader then runs a fixed sequence of checks:
 * header size, the fixed marker bytes, class lookup, type lookup, length parsing and a range
 * check. It returns the length from bytes 4–5 when all of them pass, or a distinct negative code
 * for the first check that fails.
 */
package com.ellevio.lib.rfid.reader.packet;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import com.ellevio.lib.log.Log2;
import com.ellevio.lib.util.ByteUtil;
import com.ellevio.lib.util.HexUtil;

public class PacketHeaderValidator {

    private static final String TAG = PacketHeaderValidator.class.getSimpleName();

    /**
     * Outer key is the class byte and inner key is the type byte. A missing entry at either level
     * means that combination is not accepted.
     */
    private SparseArray<SparseArray<PacketRule>> rulesByClass = new SparseArray<>();

    @SuppressLint("UseSparseArrays")
    public PacketHeaderValidator() {

        // Class 0x00 rules. Type 0x0d has no entry, so a header with that type is rejected with
        // -3.
        SparseArray<PacketRule> rulesPktReqDevInfo = new SparseArray<>();
        rulesPktReqDevInfo.put(0x00, new PacketRule(2, 2));
        rulesPktReqDevInfo.put(0x01, new PacketRule(2, 2));
        rulesPktReqDevInfo.put(0x02, new PacketRule(0, 0));
        rulesPktReqDevInfo.put(0x03, new PacketRule(1, 1));
        rulesPktReqDevInfo.put(0x04, new PacketRule(0, 1));
        // Types 0x05 and 0x06 accept any length from 3 to 67 inclusive.
        rulesPktReqDevInfo.put(0x05, new PacketRule(3, 67));
        rulesPktReqDevInfo.put(0x06, new PacketRule(3, 67));
        rulesPktReqDevInfo.put(0x07, new PacketRule(0, 0));
        rulesPktReqDevInfo.put(0x08, new PacketRule(0, 0));
        rulesPktReqDevInfo.put(0x09, new PacketRule(0, 0));
        rulesPktReqDevInfo.put(0x0a, new PacketRule(1, 1));
        rulesPktReqDevInfo.put(0x0b, new PacketRule(1, 1));
        rulesPktReqDevInfo.put(0x0c, new PacketRule(3, 3));
        rulesPktReqDevInfo.put(0x0e, new PacketRule(1, 1));
        rulesByClass.put(0x00, rulesPktReqDevInfo);

        SparseArray<PacketRule> rulesPktReqReader = new SparseArray<>();
        rulesPktReqReader.put(0x04, new PacketRule(2, 2));
        rulesPktReqReader.put(0x05, new PacketRule(7, 7));
        rulesPktReqReader.put(0x06, new PacketRule(1, 1));
        rulesPktReqReader.put(0x08, new PacketRule(6, 6));
        rulesPktReqReader.put(0x09, new PacketRule(5, 5));
        rulesPktReqReader.put(0x0a, new PacketRule(2, 2));
        rulesPktReqReader.put(0x0b, new PacketRule(3, 3));
        rulesPktReqReader.put(0x0c, new PacketRule(4, 4));
        rulesByClass.put(0x10, rulesPktReqReader);

        SparseArray<PacketRule> rulesPktRespOk = new SparseArray<>();
        // Class 0x20 accepts only type 0x00, with a length from 0 to 64.
        rulesPktRespOk.put(0x00, new PacketRule(0, 64));
        rulesByClass.put(0x20, rulesPktRespOk);

        SparseArray<PacketRule> rulesPktEvent = new SparseArray<>();
        rulesPktEvent.put(0x00, new PacketRule(0, 64));
        rulesPktEvent.put(0x01, new PacketRule(0, 64));
        rulesPktEvent.put(0x02, new PacketRule(0, 64));
        rulesPktEvent.put(0x03, new PacketRule(0, 64));
        rulesPktEvent.put(0x04, new PacketRule(0, 64));
        rulesPktEvent.put(0x05, new PacketRule(1, 1));
        rulesPktEvent.put(0x06, new PacketRule(1, 1));
        rulesPktEvent.put(0x07, new PacketRule(2, 2));
        rulesPktEvent.put(0x08, new PacketRule(6, 6));
        rulesPktEvent.put(0x09, new PacketRule(5, 5));
        rulesPktEvent.put(0x0a, new PacketRule(19, 19));
        rulesPktEvent.put(0x0b, new PacketRule(2, 2));
        rulesPktEvent.put(0x0c, new PacketRule(2, 2));
        rulesPktEvent.put(0x0e, new PacketRule(8, 8));
        rulesByClass.put(0x30, rulesPktEvent);

        SparseArray<PacketRule> rulesPktTagData = new SparseArray<>();
        // Class 0x40 accepts only type 0x00, with a length from 3 to 67.
        rulesPktTagData.put(0x00, new PacketRule(3, 67));
        rulesByClass.put(0x40, rulesPktTagData);

    }


    /**
     * 헤더의 패킷 길이를 반환하고, 오류 시 음수 코드를 반환함.
     */
    public short checkHeader(byte[] header) {

        // 헤더 길이 체크
        if (header.length < 0x08) {
            // Returns -1 before any byte is indexed, so a short array never reaches the reads at
            // offsets 2 to 7.
            Log2.error(TAG, "ERROR. checkHeader([%s]) - Failed to not enough header length", HexUtil.toHexString(header));
            return -1;
        }

        // 헤더 형식 검사.
        if (header[0x00] != 0x01 || header[0x06] != 0x00 || header[0x07] != 0x00) {
            Log2.error(TAG, "ERROR. checkHeader([%s]) - Failed to unknown header", HexUtil.toHexString(header));
            // Byte 0 must be 0x01 and bytes 6 and 7 must be zero; any other value gives -6.
            return -6;
        }

        // 패킷 클래스 체크.
        SparseArray<PacketRule> rules = rulesByClass.get(header[0x03]);
        // The class byte is signed, so values 0x80 and above become negative keys that are never
        // in the table, and they end here with -2.
        if (rules == null) {
            Log2.error(TAG, "ERROR. checkHeader([%s]); - Failed to invalid packet class", HexUtil.toHexString(header));
            return -2;
        }

        // 패킷 타입별 길이 체크룰 체크.
        PacketRule rule = rules.get(header[0x02]);
        // A known class with an unlisted type, for example class 0x10 with type 0x00, returns -3.
        if (rule == null) {
            Log2.error(TAG, "ERROR. checkHeader([%s]) - Failed to invalid packet type", HexUtil.toHexString(header));
            return -3;
        }

        // 패킷 길이 체크.
        short length;
        try {
            // Bytes 4 and 5 are read as a signed short, so a value with the top bit set comes out
            // negative.
            length = ByteUtil.toShort(header, 0x04);
        } catch (Exception e) {
            Log2.exception(TAG, e, "ERROR. checkHeader([%s]) - Failed to convert packet length", HexUtil.toHexString(header));
            return -4;
        }

        // Both bounds are inclusive. A negative length from the previous step is below every
        // minimum and gets -5. For class 0x00 type 0x05, a length of 67 passes and 68 fails.
        if (rule.minLength > length || rule.maxLength < length) {
            Log2.error(TAG, "ERROR. checkHeader([%s]) - Failed to invalid packet length", HexUtil.toHexString(header));
            return -5;
        }

        return length;

    }


    /**
     * Inclusive minimum and maximum payload lengths for one class and type pair, narrowed to short
     * so they compare directly with the parsed length.
     */
    private class PacketRule {
        public final short minLength;
        public final short maxLength;

        public PacketRule(int minLength, int maxLength) {
            this.minLength = (short) minLength;
            this.maxLength = (short) maxLength;
        }
    }


}
