/*
 * Tracks when each data string was last accepted and decides through isNew whether a fresh read
 * counts as new. Static helpers reorder or reformat hex strings before posting. isNew looks the
 * string up with getFilterTime and inserts it when it is unseen. For a repeat it refreshes the
 * timestamp with updateFilterTime only when the repeat is accepted. The map has no synchronization
 * of its own.
 */
package com.garrobex.nfcleadcapture.utils;

import com.garrobex.nfcleadcapture.Constants;
import com.garrobex.nfcleadcapture.MainActivity;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * This is a class for duplicate filtering
 */
public class DataFilter
{
    /**
     * Modes for setIgnoreDuplicates; isNew tests only for SEE_AS_NEW, so the other two values
     * behave alike there.
     */
    public static final int NEVER_POST_GRID = 0;
    public static final int NEVER_POST_DB = 1;
    public static final int SEE_AS_NEW = 2;
    
    /**
     * Key is the data string; value is the epoch time in milliseconds when it was first seen or
     * last accepted as new.
     */
    private HashMap<String, Long> m_FilterMap;
    int m_iDuplicates;
    /**
     * Window in seconds after which a repeat may count as new; -1 disables it, so repeats are
     * never new.
     */
    int m_iSeeAsNewAfter;
    
    public DataFilter()
    {
        m_iDuplicates = NEVER_POST_GRID;
        m_iSeeAsNewAfter = 60; // 60 sec
        m_FilterMap = new HashMap<String, Long>();
    }

    public void setIgnoreDuplicates(int iDuplicates)
    {
        m_iDuplicates = iDuplicates;
    }
    
    public void setSeeAsNewAfter(int iSec)
    {
        m_iSeeAsNewAfter = iSec;
    }

    /**
     * A rejected repeat keeps its stored time, so the window counts from the last accepted read,
     * not the latest one.
     */
    public boolean isNew(String strData)
    {
        boolean bRes = false; // suppose data is not new
        Calendar cal = Calendar.getInstance();
        long lCurTime = cal.getTimeInMillis();
        
        Long lPrevTime = getFilterTime(strData);
        if( lPrevTime != null )
        { // we have same data in list
            // With -1 this branch is entered, but the inner test then rejects it.
            if( m_iDuplicates == SEE_AS_NEW || m_iSeeAsNewAfter == -1 )
            { // need to see as before
                // Example with a 60-second window: stored 100000 ms and now 160000 ms gives 160000
                // - 60000 = 100000 >= 100000, so the read is new; at 159999 ms it is not.
                if( m_iSeeAsNewAfter != -1 && lCurTime - m_iSeeAsNewAfter*1000 >= lPrevTime )
                {
                    MainActivity.gLogger.putt("old data received long time ago\n");
                    updateFilterTime(strData, lCurTime);
                    bRes = true;
                }
            }
        }
        else
        { // we do not have this data and should add it
            insertData(strData, lCurTime);
            bRes = true;
        }
        return bRes;        
    }
    
    public void closeFilter()
    {
        clearFilter();
    }

    public void clearFilter()
    {
        m_FilterMap.clear();
    }

    /**
     * Reverses the byte order two hex digits at a time, e.g. "A1B2C3" becomes "C3B2A1". An odd
     * length ends with substring(-1, 1), which throws StringIndexOutOfBoundsException.
     */
    public static String convertNFC(String strData)
    {
        String strResult = "";
        for(int i=strData.length(); i>0; i-=2)
        {
            strResult += strData.substring(i-2, i);
        }
        return strResult;
    }
    
    /**
     * Chooses a conversion by matching strFormat against entries 0 to 4 of
     * Constants.DATA_POSTING_FORMAT_LIST; an unmatched format returns strData unchanged.
     */
    public static String convertNfcData(String strFormat, String strData)
    {
        String strRes = strData;
        // This test is separate from the chain below, so after the result is emptied the other
        // comparisons still run.
        if( strFormat.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[0]) ) 
        { // HEX not posted
            MainActivity.gLogger.putt("no post received HEX values\n");
            strRes = "";
        }
        if( strFormat.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[1]) ) 
        { // HEX as is
            MainActivity.gLogger.putt("post received HEX values\n");
        }
        else if( strFormat.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[2]) )
        { // ASCII
            MainActivity.gLogger.putt("try to convert ASCII\n");
            String strAscii = hexToAscii(strData);
            strRes = new String(strAscii);
        }
        else if( strFormat.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[3]) )
        { // HEX to DEC
            MainActivity.gLogger.putt("try to convert HEX to DEC\n");
            // Converts the whole string as one number; an empty result, from invalid hex, leaves
            // the original hex in place.
            String strAscii = hexToBigDec(strData);
            if( strAscii.length() > 0 )
            {
                strRes = new String(strAscii);
            }
        }
        else if( strFormat.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[4]) )
        { // ASCII to DEC
            MainActivity.gLogger.putt("try to convert ASCII to DEC BYTEWISE\n");
            String strAscii = hexToDec(strData);
            strRes = new String(strAscii);
        }
        return strRes;
    }
    
    /**
     * Decodes each digit pair as a character code: "48690A" gives "Hi\n", which trim reduces to
     * "Hi". Null or one-character input gives "", and a non-hex pair throws NumberFormatException
     * to the caller.
     */
    private static String hexToAscii(String strHex)
    {
        String strAscii = new String("");
        if( strHex != null && strHex.length() > 1 )
        {
            byte[] btData = strHex.getBytes();
            int i = 0;
            if( (short)btData[0] == 0x7F )
                i = 1;
            
            // Stopping before length-1 drops an unpaired trailing digit; a skipped first character
            // shifts the pairing to start at index 1.
            for(; i<btData.length-1; i+=2)
            {
                String strPair = strHex.substring(i, i+2);
                int iValue = Integer.decode("0x" + strPair);
                strAscii += String.format("%c", iValue);
            }
        }
        return strAscii.trim();
    }
    
    /**
     * Writes each pair's decimal value with no separator: "0A1F" gives "10" + "31" = "1031".
     */
    private static String hexToDec(String strHex)
    {
        String strAscii = new String("");
        
        byte[] btData = strHex.getBytes();
        for(int i=0; i<btData.length-1; i+=2)
        {
            String strPair = strHex.substring(i, i+2);
            try
            {
                int iValue = Integer.decode("0x" + strPair);
                strAscii += String.format("%d", iValue);
            }
            catch(NumberFormatException e)
            {
                // Wipes what was built so far, but the loop continues, so "0AZZ1F" yields "31".
                strAscii = "";
            }
        }
        
        return strAscii;
    }
    
    /**
     * return decimal representation
     * @param strHex - hex string for conversion
     * @return decimal representation of input hex string
     */
    private static String hexToBigDec(String strHex)
    {
        String s = "";
        try 
        {
            // "0A1F" gives "2591"; an empty string also throws and yields "".
            BigInteger bi = new BigInteger(strHex, 16);
            s = bi.toString();           
        } 
        catch (NumberFormatException e) 
        {
            // just want to return an empty string
        }
        
        return s;
    }
    
    /**
     * Linear scan comparing contents; returns the stored time of the matching key, or null if
     * there is none.
     */
    protected Long getFilterTime(String strData)
    {
        MainActivity.gLogger.putt("getFilterTime\n");
        Long lRes = null;
        for (Map.Entry<String, Long> entry : m_FilterMap.entrySet()) 
        {
            if( strData.contentEquals(entry.getKey()) )
            {
                Date t = new Date(entry.getValue());
                MainActivity.gLogger.putt("this key is detected in map at: %s\n", t.toString());
                lRes = entry.getValue();
                break;
            }
        }
        return lRes;
    }

    protected void insertData(String strData, long lTime)
    {
        MainActivity.gLogger.putt("insertData\n");
        m_FilterMap.put(strData, lTime);
        MainActivity.gLogger.putt("key is inserted\n");
    }
    
    protected void updateFilterTime(String strData, long lTime)
    {
        MainActivity.gLogger.putt("updateFilterTime\n");
        for (Map.Entry<String, Long> entry : m_FilterMap.entrySet()) 
        {
            if( strData.contentEquals(entry.getKey()) )
            {
                MainActivity.gLogger.putt("this key is detected. need to remove it\n");
                // The break right after removing is needed, because advancing the entry-set
                // iterator after a direct map remove throws ConcurrentModificationException.
                m_FilterMap.remove(entry.getKey());
                MainActivity.gLogger.putt("key removed\n");
                break;
            }
        }
        // Reinserts with the new time whether or not the key was found, so an unknown key is
        // added.
        m_FilterMap.put(strData, lTime);
        MainActivity.gLogger.putt("key is updated\n");
    }

    public void removeData(String strData)
    {
        MainActivity.gLogger.putt("remove key: %s\n", strData);
        for (Map.Entry<String, Long> entry : m_FilterMap.entrySet()) 
        {
            if( strData.contentEquals(entry.getKey()) )
            {
                MainActivity.gLogger.putt("this key is detected. need to remove it\n");
                // As in updateFilterTime, the loop must stop right after this removal.
                m_FilterMap.remove(entry.getKey());
                MainActivity.gLogger.putt("key removed\n");
                break;
            }
        }
    }
}
