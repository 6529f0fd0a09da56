/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class Composite extends DecoderParams {
    public static final Creator<Composite> CREATOR = creator(Composite::new);
}
