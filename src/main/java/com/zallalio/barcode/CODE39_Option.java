/*
 * Holds five CODE39 settings, all starting at 0, that index the four-entry CODE39 tables in
 * BCRConstants. BCROption reaches them by reflection: the Parcel constructor and CREATOR refill
 * them from a parcel, and each field's name becomes its XML name in a backup.
 */
package com.zallalio.barcode;

import android.os.Parcel;

/**
 * CODE39 Option's options.
 */
public class CODE39_Option extends BCROption {
    public int CODE39_Full_ASCII_Conversion = 0;
    public int CODE39_CD_Check = 0;
    public int CODE39_CD_Transmission = 0;
    public int CODE39_STSP_Transmission = 0;
    public int CODE39_Concatenation = 0;

    public CODE39_Option() {
    }

    public CODE39_Option(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<CODE39_Option> CREATOR = new Creator<CODE39_Option>() {
        @Override
        public CODE39_Option createFromParcel(Parcel in) {
            return new CODE39_Option(in);
        }

        @Override
        public CODE39_Option[] newArray(int size) {
            return new CODE39_Option[size];
        }
    };
}
