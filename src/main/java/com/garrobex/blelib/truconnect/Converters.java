/*
 * Splits a dot-separated BLE name and reads its first two fields: ConvertBLEname joins them as
 * "first-second", and getSNfromBLEname returns the second field alone.
 */
package com.garrobex.blelib.truconnect;

public class Converters {
//    U.00.62151315.62151315.1192.1.1

    public static String ConvertBLEname(String straBLEname)
    {
        String LeftPart = "";
        String RightPart = "";
        String sConverted = "";
        String g_strSnSource = straBLEname;

        if (g_strSnSource == null) return "";

        int nPos = g_strSnSource.indexOf(".");
        // Both fields must be non-empty, so a leading dot or an empty second field gives "". For
        // "U.00.62151315.62151315.1192.1.1" this yields "U" and "00", hence "U-00".
        if (nPos > 0) {
            LeftPart = g_strSnSource.substring(0, nPos);
            String strRest = g_strSnSource.substring(nPos + 1);

            int nPos2 = strRest.indexOf(".");
            if (nPos2 > 0)
                RightPart = strRest.substring(0, nPos2);

        }

        if(LeftPart.length() > 0 && RightPart.length() > 0)
            sConverted = String.format("%s-%s", LeftPart, RightPart);
        else
            sConverted = "";

        return sConverted;
    }

    /**
     * Gives "00" for the example above. With no null check, null input throws
     * NullPointerException.
     */
    public static String getSNfromBLEname(String bleName){
        String rightPart = "";
        int nPos = bleName.indexOf(".");
        if (nPos > 0) {
            String strRest = bleName.substring(nPos + 1);

            int nPos2 = strRest.indexOf(".");
            if (nPos2 > 0)
                rightPart = strRest.substring(0, nPos2);
        }
        return rightPart;
    }
}
