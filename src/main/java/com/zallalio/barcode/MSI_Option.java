/*
 * Holds two integer MSI settings, both zero until set. A new instance can be rebuilt from a Parcel
 * through the inherited readFromParcel.
 */
package com.zallalio.barcode;

import android.os.Parcel;

/**
 * MSI Option's options.
 */
public class MSI_Option extends BCROption {
    public int MSI_CD_Check = 0;
    public int MSI_CD_Transmission = 0;

    public MSI_Option() {
    }

    public MSI_Option(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Android finds this field by name when it unparcels, and every object comes from the Parcel
     * constructor.
     */
    public static final Creator<MSI_Option> CREATOR = new Creator<MSI_Option>() {
        @Override
        public MSI_Option createFromParcel(Parcel in) {
            return new MSI_Option(in);
        }

        @Override
        public MSI_Option[] newArray(int size) {
            return new MSI_Option[size];
        }
    };
}
