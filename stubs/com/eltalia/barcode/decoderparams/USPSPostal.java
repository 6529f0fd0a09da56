/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class USPSPostal extends DecoderParams {
    public static final Creator<USPSPostal> CREATOR = creator(USPSPostal::new);
}
