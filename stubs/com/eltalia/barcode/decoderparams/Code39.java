/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class Code39 extends DecoderParams {
    public static final Creator<Code39> CREATOR = creator(Code39::new);
}
