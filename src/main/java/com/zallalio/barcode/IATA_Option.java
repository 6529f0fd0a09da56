/*
 * Holds the two IATA settings, both starting at 0, that index the four-entry IATA tables in
 * BCRConstants; BCROption parcels and stores them by reflection, keyed in XML by field name.
 */
package com.zallalio.barcode;

import android.os.Parcel;

/**
 * IATA Option's options.
 */
public class IATA_Option extends BCROption {
    public int IATA_CD_Check = 0;
    public int IATA_CD_Transmission = 0;

    public IATA_Option() {
    }

    public IATA_Option(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<IATA_Option> CREATOR = new Creator<IATA_Option>() {
        @Override
        public IATA_Option createFromParcel(Parcel in) {
            return new IATA_Option(in);
        }

        @Override
        public IATA_Option[] newArray(int size) {
            return new IATA_Option[size];
        }
    };
}
