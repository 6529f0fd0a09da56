/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class JapanPostal extends DecoderParams {
    public static final Creator<JapanPostal> CREATOR = creator(JapanPostal::new);
}
