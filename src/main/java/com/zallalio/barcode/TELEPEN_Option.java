/*
 * Holds one integer TELEPEN setting, zero until set. A new instance can be rebuilt from a Parcel
 * through the inherited readFromParcel.
 */
package com.zallalio.barcode;

import android.os.Parcel;

/**
 * TELEPEN Option's options.
 */
public class TELEPEN_Option extends BCROption {
    public int TELEPEN_Conversion = 0;

    public TELEPEN_Option() {
    }

    public TELEPEN_Option(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Android finds this static field by name when it unparcels, and each object comes from the
     * Parcel constructor.
     */
    public static final Creator<TELEPEN_Option> CREATOR = new Creator<TELEPEN_Option>() {
        @Override
        public TELEPEN_Option createFromParcel(Parcel in) {
            return new TELEPEN_Option(in);
        }

        @Override
        public TELEPEN_Option[] newArray(int size) {
            return new TELEPEN_Option[size];
        }
    };
}
