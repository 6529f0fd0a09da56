/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class ISBT128 extends DecoderParams {
    public static final Creator<ISBT128> CREATOR = creator(ISBT128::new);
}
