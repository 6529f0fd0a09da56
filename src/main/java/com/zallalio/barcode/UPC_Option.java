/*
 * Holds two integer UPC settings, one for UPC-A and one for UPC-E, both zero until set. A new
 * instance can be rebuilt from a Parcel through the inherited readFromParcel.
 */
package com.zallalio.barcode;

import android.os.Parcel;

/**
 * UPC Option's options.
 */
public class UPC_Option extends BCROption {
    public int UPC_A_LZ_CD_transmission = 0;
    public int UPC_E_LZ_CD_transmission = 0;

    public UPC_Option() {
    }

    public UPC_Option(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Android finds this field by name when it unparcels, and each object comes from the Parcel
     * constructor.
     */
    public static final Creator<UPC_Option> CREATOR = new Creator<UPC_Option>() {
        @Override
        public UPC_Option createFromParcel(Parcel in) {
            return new UPC_Option(in);
        }

        @Override
        public UPC_Option[] newArray(int size) {
            return new UPC_Option[size];
        }
    };
}
