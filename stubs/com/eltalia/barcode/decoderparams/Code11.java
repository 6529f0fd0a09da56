/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class Code11 extends DecoderParams {
    public static final Creator<Code11> CREATOR = creator(Code11::new);
}
