/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class Code93 extends DecoderParams {
    public static final Creator<Code93> CREATOR = creator(Code93::new);
}
