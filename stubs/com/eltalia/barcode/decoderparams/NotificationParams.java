/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class NotificationParams extends DecoderParams {
    public static final Creator<NotificationParams> CREATOR = creator(NotificationParams::new);
}
