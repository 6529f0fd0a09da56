/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class GS1DataBar14 extends DecoderParams {
    public static final Creator<GS1DataBar14> CREATOR = creator(GS1DataBar14::new);
}
