/*
 * Turns weight frames from a serial scale into a fixed layout before the base Scanner parser sees
 * them. parsePacket finds a frame start marker and the carriage return ending the frame, and
 * converts pound readings to kilograms. It then rebuilds the frame as a 7-character header,
 * padding and the weight, followed by a carriage return.
 */
package com.garrobex.scanners;

public class Primescales101Scanner extends Scanner {

    String m_strResponse = "";

    Primescales101Scanner(String mac, String name, ScannerCallbacks cbCallbacks, int iScannerIndex){
        super(mac, name, cbCallbacks, iScannerIndex);
        m_iScannerType = 12;
        m_iStartByte = 0x00;
        m_iActionByte = 0x0D;
        ScannerHandler.gLogger.putt("Primescales101 scanner object created\n");
    }

    @Override public void startConfig(){
        ScannerHandler.gLogger.putt("LaserchampScanner.startConfig\n");
        super.startConfig();
        // The scale needs no commands, so config mode ends right after the base setup.
        finishMode();
    }

    /**
     * Returns false and leaves the buffer untouched when no marker, no full 7-character header or
     * no terminating carriage return is found.
     */
    @Override
    protected boolean parsePacket(ByteArrayBuffer data) {
        ScannerHandler.gLogger.putt("Primescales - parsePacket\n");
        int startOffset = 0;
        boolean retVal = false;

        byte bb1[] = {13};
        String end = new String(bb1);

        byte bb2_1[] = {85, 83};
        String begin_us = new String(bb2_1);

        byte bb2_2[] = {83, 84};
        String begin_st = new String(bb2_2);

        byte bb2_3[] = {79, 76};
        String begin_ol = new String(bb2_3);

        String str = new String(data.toByteArray());

        //read the start of the frame
        int begin = str.indexOf(begin_us);
        // The markers are tried in fixed order, not by position: a US marker anywhere wins over an
        // earlier ST or OL marker.
        if(begin == -1){
            ScannerHandler.gLogger.putt("Primescales - US begin not found\n");
            begin = str.indexOf(begin_st);
            if(begin == -1){
                ScannerHandler.gLogger.putt("Primescales - ST begin not found\n");
                begin = str.indexOf(begin_ol);
                if(begin == -1){
                    ScannerHandler.gLogger.putt("Primescales - OL begin not found\n");
                    return retVal;
                }
            }
        }
        if(str.length() < begin + 7){ return retVal; }
        String str_prefix = str.substring(begin, begin + 7);

        // The terminator is searched only after the header, so a carriage return inside the header
        // does not end the frame.
        int e = str.indexOf(end, begin + 7);
        if(e == -1){
            ScannerHandler.gLogger.putt("primescales end not found\n");
            return retVal;
        }

        //get the weight string
        String str_weight = str.substring(begin + 7, e);
        // Surrounding spaces are trimmed before the unit check, so padding around the value does
        // not hide the "lb" suffix.
        str_weight = str_weight.trim();
        // check if the string in pounds
        if (str_weight.endsWith("lb")) {
            // replace removes every "lb" in the value, not only the suffix.
            str_weight = str_weight.replace("lb", "");
            ScannerHandler.gLogger.putt("pounds detected: %s\n", str_weight);
            try {
                float weight_in_pounds = Float.valueOf(str_weight);
                float weight_in_kg = weight_in_pounds * 0.453592f;
                // Example: "10.0lb" gives 10.0 × 0.453592 = 4.53592, formatted as "4.54kg". If
                // parsing fails, the value keeps its number with the "lb" removed.
                str_weight = String.format("%.02fkg", weight_in_kg);
                ScannerHandler.gLogger.putt("round weight in kg: %s\n", str_weight);
            } catch (NumberFormatException e1) {
                ScannerHandler.gLogger.putt("float parse exception: %s\n", e1.toString());
            }
        }

        // add some padding so in has 7 symbols
        int iSpaceCount = 7-str_weight.length() ;
        // Pads the header so the weight is right-aligned in 7 characters: "4.54kg" gets one space,
        // and values of 7 or more characters get none.
        for (int i = 0 ; i < iSpaceCount; i++) {
            str_prefix += " ";
        }

        //reformat the string for the code down the line
        String str_reformatted = str_prefix + str_weight + "\r";

        //append to the buffer
        data.clear();
        // Any bytes before the marker or after the carriage return are dropped when the buffer is
        // replaced with the rebuilt frame.
        data.append(str_reformatted.getBytes(), startOffset, str_reformatted.length());

        // The base parser receives the rebuilt frame and decides the return value.
        retVal = super.parsePacket(data);
        return retVal;
    }
}
