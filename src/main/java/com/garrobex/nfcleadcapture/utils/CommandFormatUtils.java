/*
 * Turns typed hex text such as "0x01 0xA2" into raw bytes {0x01, (byte)0xA2}. It logs the failure
 * and returns null on a non-hex pair or an odd digit count.
 */
package com.garrobex.nfcleadcapture.utils;

import com.garrobex.nfcleadcapture.MainActivity;

public class CommandFormatUtils
{
    public static byte[] commandAsHex(String strCommand)
    {
        strCommand = strCommand.replace("0x", "");
        strCommand = strCommand.replace(" ", "");
        // Integer division sizes the array; with an odd digit count the last substring runs past
        // the end and throws.
        byte[] baCommand = new byte[strCommand.length()/2];
        
        try
        {
            for(int i=0; i<strCommand.length(); i+=2)
            {
                String strPair = strCommand.substring(i, i+2);
                int value = Integer.decode("0x" + strPair);
                baCommand[i/2] = (byte) value;
            }
        }
        catch(NumberFormatException | IndexOutOfBoundsException e)
        {
            MainActivity.gLogger.putt("commandAsHex - exception: %s\n", e.toString());
            baCommand = null;
        }
        
        return baCommand;
    }
    
}
