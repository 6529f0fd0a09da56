/*
 * Holds one integer setting for KOREANPA reading, zero until set. A new instance can be rebuilt
 * from a Parcel through the inherited readFromParcel.
 */
package com.zallalio.barcode;

import android.os.Parcel;

/**
 * KOREANPA Option's options.
 */
public class KOREANPA_Option extends BCROption {
    public int KOREANPA_CD_Transmission = 0;

    public KOREANPA_Option() {
    }

    public KOREANPA_Option(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Android's unparceling looks up this static field by name, and CREATOR builds each object
     * with the Parcel constructor.
     */
    public static final Creator<KOREANPA_Option> CREATOR = new Creator<KOREANPA_Option>() {
        @Override
        public KOREANPA_Option createFromParcel(Parcel in) {
            return new KOREANPA_Option(in);
        }

        @Override
        public KOREANPA_Option[] newArray(int size) {
            return new KOREANPA_Option[size];
        }
    };
}
