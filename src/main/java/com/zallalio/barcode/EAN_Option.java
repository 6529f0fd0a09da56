/*
 * Holds the EAN8 and EAN13 settings, both starting at 0, that index the four-entry EAN8 and EAN13
 * tables in BCRConstants; BCROption parcels and stores them by reflection under the field names.
 */
package com.zallalio.barcode;

import android.os.Parcel;

/**
 * EAN Option's options.
 */
public class EAN_Option extends BCROption {
    public int EAN8_CD_transmission = 0;
    public int EAN13_CD_transmission = 0;

    public EAN_Option() {
    }

    public EAN_Option(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<EAN_Option> CREATOR = new Creator<EAN_Option>() {
        @Override
        public EAN_Option createFromParcel(Parcel in) {
            return new EAN_Option(in);
        }

        @Override
        public EAN_Option[] newArray(int size) {
            return new EAN_Option[size];
        }
    };
}
