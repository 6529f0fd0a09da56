/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class GS1DataBarLimited extends DecoderParams {
    public static final Creator<GS1DataBarLimited> CREATOR = creator(GS1DataBarLimited::new);
}
