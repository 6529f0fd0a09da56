/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class QRCode extends DecoderParams {
    public static final Creator<QRCode> CREATOR = creator(QRCode::new);
}
