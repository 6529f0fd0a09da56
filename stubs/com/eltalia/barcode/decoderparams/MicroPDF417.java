/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class MicroPDF417 extends DecoderParams {
    public static final Creator<MicroPDF417> CREATOR = creator(MicroPDF417::new);
}
