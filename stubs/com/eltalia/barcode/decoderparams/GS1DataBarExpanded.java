/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class GS1DataBarExpanded extends DecoderParams {
    public static final Creator<GS1DataBarExpanded> CREATOR = creator(GS1DataBarExpanded::new);
}
