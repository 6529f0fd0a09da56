/*
 * Holds settings for a built-in reader and converts its trigger key between entries of the
 * trigger_scan_key_arr_sdm string array and integer key codes. toString maps builtin_type 1 to 6
 * to string resources and any other value to an empty string. The two static converters pair array
 * positions 0 to 13 with one fixed list of codes, so the array order and both code lists must
 * change together.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.content.Context;

import com.garrobex.serialdevicemanager.R;

import java.util.Arrays;
import java.util.List;

public class BuiltInScannerSettings {
    public int builtin_type;
    public boolean constant_read_mode;
    public int reader_power;
    public int triggerScanKeyCode;
    public String region;
    public String temperature;
    public String firmware;
    Context mContext;

    /**
     * Defaults: type 0, whose toString is empty; power 15; and trigger code 0, the code paired
     * with the first array entry.
     */
    public BuiltInScannerSettings(Context context) {
        mContext = context;
        builtin_type=0;
        constant_read_mode = false;
        reader_power = 15;
        triggerScanKeyCode = 0;
        region = "";
        temperature = "";
        firmware = "";
    }

    /**
     * Types 1 to 6 need mContext to read their resource; type 0 and any unlisted value give an
     * empty string.
     */
    @Override
    public String toString(){
        String res="";
        switch(builtin_type){
            case 0:
                res="";
                break;
            case 1:
                res=mContext.getResources().getString(R.string.rs30_sdm);
                break;
            case 2:
                res=mContext.getResources().getString(R.string.t41_rfid_sdm);
                break;
            case 3:
                res=mContext.getResources().getString(R.string.invengo_xc_1003_sdm);
                break;
            case 4:
                res=mContext.getResources().getString(R.string.alien_alr_h450_sdm);
                break;
            case 5:
                res=mContext.getResources().getString(R.string.seuic_sdm);
                break;
            case 6:
                res=mContext.getResources().getString(R.string.a9_uhf_sdm);
                break;
        }

        return res;
    }
    /**
     * Compares keystr with the array entries in order, with i advancing once per test, and the
     * first match wins. Example: a match at index 3 gives 131. No match gives 0, the same code as
     * index 0. An array shorter than 14 entries makes get throw once the chain passes its end.
     */
    public static int StringKeyToIntKey(Context ctx, String keystr){
        int keycode = 0;
        int i=0;

        List<String> keys = Arrays.asList(ctx.getResources().getStringArray(R.array.trigger_scan_key_arr_sdm));
        if( keystr.equals( keys.get(i++)) ) keycode =			0;
        else if( keystr.equals( keys.get(i++)) ) keycode =		18;
        else if( keystr.equals( keys.get(i++)) ) keycode =		155;
        else if( keystr.equals( keys.get(i++)) ) keycode =		131;
        else if( keystr.equals( keys.get(i++)) ) keycode =		132;
        else if( keystr.equals( keys.get(i++)) ) keycode =		133;
        else if( keystr.equals( keys.get(i++)) ) keycode =		134;
        else if( keystr.equals( keys.get(i++)) ) keycode =		135;
        else if( keystr.equals( keys.get(i++)) ) keycode =		136;
        else if( keystr.equals( keys.get(i++)) ) keycode =		138;
        else if( keystr.equals( keys.get(i++)) ) keycode =		139;
        else if( keystr.equals( keys.get(i++)) ) keycode =		140;
        else if( keystr.equals( keys.get(i++)) ) keycode =		141;
        else if( keystr.equals( keys.get(i++)) ) keycode =		142;

        SdmHandler.gLogger.putt("StringKeyToIntKey: [%s]->[%d]\n", keystr, keycode);

        return keycode;
    }
    /**
     * Inverse of StringKeyToIntKey: for example, 155 gives keys.get(2), and codes not in the list
     * give "UNKNOWN". Converting a listed code to text and back returns the same code as long as
     * the array entries are distinct.
     */
    public static String IntKeyToStringKey(Context ctx, int useTriggerScanKeyCode){
        String key = "UNKNOWN";

        List<String> keys = Arrays.asList(ctx.getResources().getStringArray(R.array.trigger_scan_key_arr_sdm));
        switch( useTriggerScanKeyCode )
        {
            case 0:				     key =  keys.get(0);   break;
            case 18:				 key =  keys.get(1);   break;
            case 155:				 key =  keys.get(2);   break;
            case 131:				 key =  keys.get(3);   break;
            case 132:				 key =  keys.get(4);   break;
            case 133:				 key =  keys.get(5);   break;
            case 134:				 key =  keys.get(6);   break;
            case 135:				 key =  keys.get(7);   break;
            case 136:				 key =  keys.get(8);   break;
            case 138:				 key =  keys.get(9);   break;
            case 139:				 key =  keys.get(10);   break;
            case 140:				 key =  keys.get(11);   break;
            case 141:				 key =  keys.get(12);   break;
            case 142:				 key =  keys.get(13);   break;
        }

        SdmHandler.gLogger.putt("StringKeyToIntKey: [%d]->[%s]\n", useTriggerScanKeyCode, key );

         return key;
    }
}
