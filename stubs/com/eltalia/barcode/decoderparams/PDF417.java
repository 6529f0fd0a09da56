/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class PDF417 extends DecoderParams {
    public static final Creator<PDF417> CREATOR = creator(PDF417::new);
}
