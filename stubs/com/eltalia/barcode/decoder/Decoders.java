/* Stand-in: the EltaLia SDK's set of decoders, carried as an empty parcelable (see DecoderParams). */
package com.eltalia.barcode.decoder;

import com.eltalia.barcode.decoderparams.DecoderParams;

public class Decoders extends DecoderParams {
    public static final Creator<Decoders> CREATOR = creator(Decoders::new);
}
