/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class Industrial2Of5 extends DecoderParams {
    public static final Creator<Industrial2Of5> CREATOR = creator(Industrial2Of5::new);
}
