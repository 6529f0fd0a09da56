/*
 * Holds the two CODE128 settings, both starting at 0, to be used as indices into the four-entry
 * CODE128 tables in BCRConstants. BCROption parcels and stores them by reflection, so renaming a
 * field changes its XML name.
 */
package com.zallalio.barcode;

import android.os.Parcel;

/**
 * CODE128 Option's options.
 */
public class CODE128_Option extends BCROption {
    public int CODE128_Conversion = 0;
    public int CODE128_Concatenation = 0;

    public CODE128_Option() {
    }

    public CODE128_Option(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<CODE128_Option> CREATOR = new Creator<CODE128_Option>() {
        @Override
        public CODE128_Option createFromParcel(Parcel in) {
            return new CODE128_Option(in);
        }

        @Override
        public CODE128_Option[] newArray(int size) {
            return new CODE128_Option[size];
        }
    };
}
