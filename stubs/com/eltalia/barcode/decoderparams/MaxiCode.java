/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class MaxiCode extends DecoderParams {
    public static final Creator<MaxiCode> CREATOR = creator(MaxiCode::new);
}
