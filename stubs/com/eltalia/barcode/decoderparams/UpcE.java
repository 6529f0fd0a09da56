/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class UpcE extends DecoderParams {
    public static final Creator<UpcE> CREATOR = creator(UpcE::new);
}
