/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class UKPostal extends DecoderParams {
    public static final Creator<UKPostal> CREATOR = creator(UKPostal::new);
}
