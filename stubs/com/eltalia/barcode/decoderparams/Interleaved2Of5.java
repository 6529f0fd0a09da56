/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class Interleaved2Of5 extends DecoderParams {
    public static final Creator<Interleaved2Of5> CREATOR = creator(Interleaved2Of5::new);
}
