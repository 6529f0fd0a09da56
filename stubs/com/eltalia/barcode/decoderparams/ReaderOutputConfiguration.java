/*
 * Stand-in for the barcode SDK of the EltaLia RS30 handheld (a device vendor's code that no
 * registry serves): the reader service's state as the app sets and reads it. Decoded barcodes
 * reach apps by broadcast (com.eltalia.barcodebaseapi.PASS_DATA_2_APP), as from the real service.
 */
package com.eltalia.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import com.eltalia.barcode.decoder.KeyboardEmulationType;

public class ReaderOutputConfiguration implements Parcelable {
    public KeyboardEmulationType enableKeyboardEmulation = KeyboardEmulationType.None;

    public ReaderOutputConfiguration() {
    }

    public void readFromParcel(Parcel in) {
        enableKeyboardEmulation = KeyboardEmulationType.values()[in.readInt()];
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(enableKeyboardEmulation.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ReaderOutputConfiguration> CREATOR = new Parcelable.Creator<ReaderOutputConfiguration>() {
        @Override
        public ReaderOutputConfiguration createFromParcel(Parcel in) {
            ReaderOutputConfiguration value = new ReaderOutputConfiguration();
            value.readFromParcel(in);
            return value;
        }

        @Override
        public ReaderOutputConfiguration[] newArray(int size) {
            return new ReaderOutputConfiguration[size];
        }
    };
}
