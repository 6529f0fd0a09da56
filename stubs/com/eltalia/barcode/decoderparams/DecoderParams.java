/*
 * Stand-in for the decoder settings of the EltaLia barcode SDK (a device vendor's code that no
 * registry serves). The reader service interface only carries these objects across a binder, so
 * each is an empty parcelable: no settings, a no-arg constructor, CREATOR and the parcel methods.
 */
package com.eltalia.barcode.decoderparams;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.function.Supplier;

public abstract class DecoderParams implements Parcelable {

    public void readFromParcel(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends DecoderParams> Parcelable.Creator<T> creator(final Supplier<T> make) {
        return new Parcelable.Creator<T>() {
            @Override
            public T createFromParcel(Parcel in) {
                T value = make.get();
                value.readFromParcel(in);
                return value;
            }

            @Override
            public T[] newArray(int size) {
                return (T[]) new DecoderParams[size];
            }
        };
    }
}
