/*
 * Talks to a scanner that answers a serial-number query. startConfig sends the query command; each
 * response goes through processCommandResponse, which parses the serial number from the saved
 * receive buffer. When parsing succeeds it sends the next queued command or ends config mode.
 * processStandardResponse splits one carriage-return-terminated reply off the same buffer.
 */
package com.garrobex.scanners;

public class RestockScanner extends Scanner{
    private static final byte CMD_READ_SCANNER_SN = 0x01;
    /**
     * Indexed by command number, so CMD_READ_SCANNER_SN (1) selects the second row and index 0
     * sends an empty payload.
     */
    private static final byte[][] CMD_DATA = {{}, {0x49, 0x44, 0x0D}};

    String m_strResponse = "";

    RestockScanner(String mac, String name, ScannerCallbacks cbCallbacks, int iScannerIndex){
        super(mac, name, cbCallbacks, iScannerIndex);
        m_iScannerType = 2;
        m_iStartByte = 0x00;
        m_iActionByte = 0x0D;
        ScannerHandler.gLogger.putt("Restock scanner object created\n");
    }

    //send command to the scanner.
    @Override
    protected void sendCommand(int iAction){
        ScannerHandler.gLogger.putt("RestockScanner.sendCommand\n");
        super.sendCommand(iAction);
        // iAction must be 0 or 1, or the array lookup throws.
        sendData(CMD_DATA[iAction]);
    }

    @Override
    public void startConfig(){
        ScannerHandler.gLogger.putt("RestockScanner.startConfig\n");
        super.startConfig();
        // The serial-number query is the first and only command started here; the others come
        // through getNextCommand.
        sendCommand(CMD_READ_SCANNER_SN);
    }

    @Override
    protected boolean processCommandResponse(ByteArrayBuffer data){
        boolean retVal = super.processCommandResponse(data);
        ScannerHandler.gLogger.putt("RestockScanner.processCommandResponse\n");
        // Only the serial-number command is handled; if the reply is still incomplete, nothing is
        // sent and the next response tries again.
        switch(m_iLastCmdSent){
            case CMD_READ_SCANNER_SN:
                if(processReadScannerSNResponse()){
                    int cmd = getNextCommand();
                    // A negative value from getNextCommand means the queue is empty, which ends
                    // config mode.
                    if(cmd > -1){
                        sendCommand(cmd);
                    }else{
                        finishMode();
                    }
                }
                break;
        }
        return retVal;
    }

    /**
     * The serial number is the text between "ID" and the next carriage return. Example: saved
     * "ID12345\rXY" gives "12345", and the buffer keeps "XY".
     */
    boolean processReadScannerSNResponse(){
        boolean retVal = false;
        ScannerHandler.gLogger.putt("RestockScanner.processReadScannerSNResponse\n");
        String str = new String(m_strSavedData.toByteArray());

        //read the beginning of the string
        final String begin = "ID";
        int b = str.indexOf(begin);
        if(b != -1) {
            final String end = "\r";
            // The search for the carriage return starts after the two-character "ID", so the
            // marker itself is never part of the number.
            int e = str.indexOf(end, b + 2);
            if(e != -1) {
                m_strScannerSN = str.substring(b + 2, e);
                // Pattern.quote makes the number match literally, so characters such as "." in it
                // are not read as regex syntax; only the first match is removed.
                str = str.replaceFirst(java.util.regex.Pattern.quote(begin + m_strScannerSN + end), "");
                //reset the buffer to the start
                m_strSavedData.clear();
                m_strSavedData.append(str.getBytes(), 0, str.length());
                ScannerHandler.gLogger.putt("Response is OK, scanner SN: %s\n", m_strScannerSN);
                // Reports the parsed serial number to the app under message 109.
                sendString(109, -1, m_strScannerSN);
                retVal = true;
            }
        }

        return retVal;
    }

    /**
     * Takes the text before the first carriage return as the reply and skips that character and
     * one more. Example: "OK\r\nNEXT" gives "OK" and leaves "NEXT".
     */
    boolean processStandardResponse(){
        boolean retVal = false;
        String str = new String(m_strSavedData.toByteArray());
        int pos = str.indexOf("\r");
        if(pos >= 0){
            //copy data before the terminating character
            m_strResponse = str.substring(0, pos);
            //clear the saved data and add the remaining data
            String brief = str.substring(Math.min(pos + 2, str.length()));
            // Math.min keeps the cut inside the string when the carriage return is the last or
            // second-to-last character.
            m_strSavedData.clear();
            m_strSavedData.append(brief.getBytes(), 0, brief.length());
            retVal = true;
        }
        return retVal;
    }
}
