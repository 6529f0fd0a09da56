/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class Matrix2Of5 extends DecoderParams {
    public static final Creator<Matrix2Of5> CREATOR = creator(Matrix2Of5::new);
}
