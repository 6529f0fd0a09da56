/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class UpcA extends DecoderParams {
    public static final Creator<UpcA> CREATOR = creator(UpcA::new);
}
