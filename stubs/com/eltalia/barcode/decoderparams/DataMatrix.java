/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class DataMatrix extends DecoderParams {
    public static final Creator<DataMatrix> CREATOR = creator(DataMatrix::new);
}
