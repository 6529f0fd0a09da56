/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class UccCoupon extends DecoderParams {
    public static final Creator<UccCoupon> CREATOR = creator(UccCoupon::new);
}
