/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class GS1128 extends DecoderParams {
    public static final Creator<GS1128> CREATOR = creator(GS1128::new);
}
