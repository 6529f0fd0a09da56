/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class UpcE1 extends DecoderParams {
    public static final Creator<UpcE1> CREATOR = creator(UpcE1::new);
}
