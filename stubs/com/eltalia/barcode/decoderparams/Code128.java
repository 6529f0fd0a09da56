/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class Code128 extends DecoderParams {
    public static final Creator<Code128> CREATOR = creator(Code128::new);
}
