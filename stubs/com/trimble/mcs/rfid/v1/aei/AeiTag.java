/*
 * Stand-in for the AEI (railcar tag) decoding of Trimble's RFID SDK (a device vendor's code that
 * no registry serves). It reads the tag data as AAR S-918 lays it out: the equipment group in
 * the first 5 bits, then the owner's initials (19 bits) and the car number (20 bits).
 */
package com.trimble.mcs.rfid.v1.aei;

import com.trimble.mcs.rfid.v1.RfidException;

import java.math.BigInteger;

public class AeiTag {
    private final int equipmentGroup;

    AeiTag(int equipmentGroup) {
        this.equipmentGroup = equipmentGroup;
    }

    public int getEquipmentGroup() {
        return equipmentGroup;
    }

    /**
     * @param id the tag data in hex (at least 64 bits)
     */
    public static AeiTag decodeTagData(String id) throws RfidException {
        if (id == null || id.length() < 16) {
            throw new RfidException("not AEI tag data: " + id);
        }
        BigInteger bits;
        try {
            bits = new BigInteger(id.substring(0, 16), 16);
        } catch (NumberFormatException e) {
            throw new RfidException("not AEI tag data: " + id);
        }
        int group = bits.shiftRight(64 - 5).intValue() & 0x1F;
        if (group == 19 || group == 14) {
            return new Railcar(group, bits.shiftRight(64 - 44).intValue() & 0xFFFFF);
        }
        return new AeiTag(group);
    }
}
