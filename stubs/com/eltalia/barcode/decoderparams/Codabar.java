/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class Codabar extends DecoderParams {
    public static final Creator<Codabar> CREATOR = creator(Codabar::new);
}
