/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class AustralianPostal extends DecoderParams {
    public static final Creator<AustralianPostal> CREATOR = creator(AustralianPostal::new);
}
