/*
 * Holds the three CODE25S settings, all starting at 0, that index the four-entry CODE25S tables in
 * BCRConstants. BCROption finds them by reflection to parcel and store them, so each field's name
 * is its XML name and the Parcel constructor reads them back.
 */
package com.zallalio.barcode;

import android.os.Parcel;

/**
 * CODE25S Option's options.
 */
public class CODE25S_Option extends BCROption {
    public int CODE25S_CD_Check = 0;
    public int CODE25S_CD_Transmission = 0;
    public int CODE25S_Space_Check = 0;

    public CODE25S_Option() {
    }

    public CODE25S_Option(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<CODE25S_Option> CREATOR = new Creator<CODE25S_Option>() {
        @Override
        public CODE25S_Option createFromParcel(Parcel in) {
            return new CODE25S_Option(in);
        }

        @Override
        public CODE25S_Option[] newArray(int size) {
            return new CODE25S_Option[size];
        }
    };
}
