/* Stand-in: one of the EltaLia SDK's decoder settings (see DecoderParams). */
package com.eltalia.barcode.decoderparams;

public class UserPreference extends DecoderParams {
    public static final Creator<UserPreference> CREATOR = creator(UserPreference::new);
}
