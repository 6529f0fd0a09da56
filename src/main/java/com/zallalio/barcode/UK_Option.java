/*
 * Holds one integer UK setting, zero until set. A new instance can be rebuilt from a Parcel
 * through the inherited readFromParcel.
 */
package com.zallalio.barcode;

import android.os.Parcel;

/**
 * UK Option's options.
 */
public class UK_Option extends BCROption {
    public int UK_CD_transmission = 0;

    public UK_Option() {
    }

    public UK_Option(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Android finds this field by name when it unparcels, and each object comes from the Parcel
     * constructor.
     */
    public static final Creator<UK_Option> CREATOR = new Creator<UK_Option>() {
        @Override
        public UK_Option createFromParcel(Parcel in) {
            return new UK_Option(in);
        }

        @Override
        public UK_Option[] newArray(int size) {
            return new UK_Option[size];
        }
    };
}
