/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class Ean13 extends DecoderParams {
    public static final Creator<Ean13> CREATOR = creator(Ean13::new);
}
