/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class USPostal extends DecoderParams {
    public static final Creator<USPostal> CREATOR = creator(USPostal::new);
}
