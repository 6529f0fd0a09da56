/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class Chinese2Of5 extends DecoderParams {
    public static final Creator<Chinese2Of5> CREATOR = creator(Chinese2Of5::new);
}
