/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class TriopticCode39 extends DecoderParams {
    public static final Creator<TriopticCode39> CREATOR = creator(TriopticCode39::new);
}
