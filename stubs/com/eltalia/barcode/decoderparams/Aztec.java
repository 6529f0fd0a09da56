/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class Aztec extends DecoderParams {
    public static final Creator<Aztec> CREATOR = creator(Aztec::new);
}
