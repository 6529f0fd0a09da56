/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class Ean8 extends DecoderParams {
    public static final Creator<Ean8> CREATOR = creator(Ean8::new);
}
