/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class MicroQR extends DecoderParams {
    public static final Creator<MicroQR> CREATOR = creator(MicroQR::new);
}
