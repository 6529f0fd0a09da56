/*
 * Stand-in for the railcar AEI tag of Trimble's RFID SDK: see AeiTag.
 */
package com.trimble.mcs.rfid.v1.aei;

public class Railcar extends AeiTag {
    private final int carNumber;

    Railcar(int equipmentGroup, int carNumber) {
        super(equipmentGroup);
        this.carNumber = carNumber;
    }

    public int getCarNumber() {
        return carNumber;
    }
}
