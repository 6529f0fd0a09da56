/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class Korean3Of5 extends DecoderParams {
    public static final Creator<Korean3Of5> CREATOR = creator(Korean3Of5::new);
}
