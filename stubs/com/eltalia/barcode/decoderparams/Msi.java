/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class Msi extends DecoderParams {
    public static final Creator<Msi> CREATOR = creator(Msi::new);
}
