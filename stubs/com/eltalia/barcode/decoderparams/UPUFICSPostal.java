/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class UPUFICSPostal extends DecoderParams {
    public static final Creator<UPUFICSPostal> CREATOR = creator(UPUFICSPostal::new);
}
