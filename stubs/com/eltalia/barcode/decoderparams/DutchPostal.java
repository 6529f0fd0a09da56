/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class DutchPostal extends DecoderParams {
    public static final Creator<DutchPostal> CREATOR = creator(DutchPostal::new);
}
