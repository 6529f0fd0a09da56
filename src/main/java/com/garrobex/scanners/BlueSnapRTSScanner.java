/*
 * Drives a serial BLE module over a text command protocol so that the module's RTS line can be
 * switched on, off or pulsed. startConfig sends a mode read; processCommandResponse takes the mode
 * byte that follows the UUID text and, in remote command mode, starts configSession, which sends
 * the header command and queues the echo and get-all commands. Each command reply is split into
 * CRLF lines and its 'R' header is parsed for a code and a declared length. Buffered text is kept
 * until the received length matches, and then the next queued command is sent or finishMode is
 * called. setRTSline works only after the get-all reply has shown the two required settings, and a
 * pulse relies on a one-shot Timer to send the disable command.
 */
package com.garrobex.scanners;

import java.util.Timer;
import java.util.TimerTask;

public class BlueSnapRTSScanner extends Scanner {
    /**
     * Possible values of the mode byte read after the UUID in processCommandResponse; 1 reports a
     * message and stops, 2 ends the session with a toast, 3 starts configSession.
     */
    public static final int STREAM_MODE = 0x01;
    public static final int LOCAL_COMMAND_MODE = 0x02;
    public static final int REMOTE_COMMAND_MODE = 0x03;

    /**
     * Command ids double as row indices into CMD_DATA, so each value must equal its row position
     * there; ids 5 and 6 have empty rows and sendCommand never writes them.
     */
    protected static final int CMD_ENABLE_HEADER = 7;
    protected static final int CMD_ENABLE_ECHO = 8;
    protected static final int CMD_GDI_3_OHI = 10;
    protected static final int CMD_GFU_3_STDIO = 9;
    protected static final int CMD_GET_ALL = 4;
    protected static final int CMD_READ_MODE = 5;
    protected static final int CMD_SAVE = 11;
    protected static final int CMD_SET_CMD_MODE = 6;

    /**
     * The mode read reply starts with this 36-character UUID text, and the mode byte sits at index
     * 36 of that packet.
     */
    public static final String CHARACTERISTIC_TRUCONNECT_MODE_UUID = "20b9794f-da1a-4d14-8014-a0fb9cefb2f7";

    /**
     * Codes are the single digit after 'R' in a response header and index CODE_STRING, so both
     * lists must keep the same order.
     */
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_FAIL = 1;
    public static final int CODE_PARSE_ERROR = 2;
    public static final int CODE_UNKNOWN_CMD = 3;
    public static final int CODE_TOO_FEW_ARGS = 4;
    public static final int CODE_TOO_MANY_ARGS = 5;
    public static final int CODE_UNKNOWN_VAR = 6;
    public static final int CODE_INVALID_ARG = 7;

    /**
     * Values accepted as the first argument of setRTSline; 1 and 2 also index rows of CMD_DATA.
     */
    public static final int CMD_RTS_ENABLE = 1;
    public static final int CMD_RTS_DISABLE = 2;
    public static final int CMD_RTS_PULSE = 3;

    /**
     * ASCII command lines ending in a carriage return, one row per command id; rows 1 and 2 differ
     * only in the final digit written to pin 3.
     */
    private static final byte[][] CMD_DATA = {
            new byte[]{},//no command = 0;
            new byte[]{'g', 's', 'e', ' ', '3', ' ', '0', '\r'},//CMD_RTS_ENABLE = 1;
            new byte[]{'g', 's', 'e', ' ', '3', ' ', '1', '\r'},//CMD_RTS_DISABLE = 2;
            new byte[]{},//CMD_RTS_PULSE = 3;
            new byte[]{'g', 'e', 't', ' ', 'a', 'l', '\r'},  //CMD_GET_ALL = 4;
            new byte[]{},  //CMD_READ_MODE = 5;
            new byte[]{},  //CMD_SET_CMD_MODE = 6;
            new byte[]{'s', 'e', 't', ' ', 's', 'y', ' ', 'c', ' ', 'h', ' ', '1', '\r'},//CMD_ENABLE_HEADER = 7;
            new byte[]{'s', 'e', 't', ' ', 's', 'y', ' ', 'c', ' ', 'e', ' ', '1', '\r'},//CMD_ENABLE_ECHO = 8;
            new byte[]{'g', 'f', 'u', ' ', '3', ' ', 's', 't', 'd', 'i', 'o', '\r'},//CMD_GFU_3_STDIO = 9;
            new byte[]{'g', 'd', 'i', ' ', '3', ' ', 'o', 'h', 'i', '\r'},//CMD_GDI_3_OHI = 10;
            new byte[]{'s', 'a', 'v', 'e', '\r'},//CMD_SAVE = 11;
    };

    final static String rts_flow_exception ="Exception: BlueSnap BLE has flow control enabled, must be disabled to use RTS control";
    final static String rts_gpio_exception ="Exception: BlueSnap BLE need GPIO-3 set as stdio";
    final static String rts_line_on ="RTS line ON";
    final static String rts_line_off ="RTS line OFF";

    /**
     * Indexed by response code 0 to 7; getResponseCodeText handles any other value.
     */
    private static final String CODE_STRING[] = {
            "Success",
            "Command failed",
            "Parse error",
            "Unknown command",
            "Too few args",
            "Too many args",
            "Unknown variable or option",
            "Invalid argument"
    };
    /**
     * Filled by parseHeader from the latest header line and read by processCmdModeResponse; both
     * stay -1 until the first header arrives.
     */
    private int m_iResponseCode = -1;
    private int m_iResponseDataLength = -1;

    /**
     * Hold indexOf results from the get-all reply, where -1 means the text was not found;
     * setRTSline refuses to act while either is -1.
     */
    int uaf0 = -1;
    int gpio3 = -1;

    /**
     * At most one pulse is pending; the task compares itself with taskPulse, so a task that has
     * been replaced or stopped does nothing.
     */
    TimerTask taskPulse = null;
    Timer timerPulse = null;

    BlueSnapRTSScanner( String strScannerName, String strRemoteScannerName, ScannerCallbacks  scannerCallbacks, int iId) {
        super(strScannerName, strRemoteScannerName, scannerCallbacks, iId);
        m_iScannerType = 33;
        ScannerHandler.gLogger.putt("BlueSnapRTSScanner object created\n");
    }

    public void startConfig() {
        ScannerHandler.gLogger.putt("BlueSnapRTSScanner.startConfig\n");
        super.startConfig();
        // Reset before the mode read, so every new session must pass the get-all checks again
        // before RTS control works.
        uaf0 = -1;
        gpio3 = -1;
        m_lstCommands.clear();
        sendCommand(CMD_READ_MODE);
        SendMessage(181, 0, null);
    }

    /**
     * Sends the header-enable command now and queues echo-enable and get-all for getNextCommand,
     * which processCommandResponse calls each time a reply is fully accepted.
     */
    void configSession(){
        ScannerHandler.gLogger.putt("BlueSnapRTSScanner.startConfig\n");
        m_lstCommands.clear();
        putCommand(CMD_ENABLE_ECHO);
        putCommand(CMD_GET_ALL);
        sendCommand(CMD_ENABLE_HEADER);
    }

    protected void sendCommand(int iCmd) {
        ScannerHandler.gLogger.putt("BlueSnapRTSScanner.sendCommand[%d]\n",  iCmd);
        super.sendCommand(iCmd);
        // READ_MODE and SET_CMD_MODE write nothing; every other id indexes CMD_DATA, so an id
        // outside 0 to 11 throws ArrayIndexOutOfBoundsException.
        switch(iCmd) {
            case CMD_READ_MODE:
            case CMD_SET_CMD_MODE:
                //no data to send for these commands
                break;
            default:
                sendData(CMD_DATA[iCmd]);
                break;
        }
    }


    /**
     * Reads the text buffered in m_strSavedData after the super call. It returns false while a
     * command reply is still incomplete, and that text stays buffered because
     * processCmdModeResponse clears it only on success.
     */
    protected synchronized boolean processCommandResponse(ByteArrayBuffer baBuf) {
        ScannerHandler.gLogger.putt("BlueSnapRTSScanner.processCommandResponse\n");
        boolean blnReturn = true;
        super.processCommandResponse(baBuf);

        String strInputData = new String(m_strSavedData.toByteArray());

        // The length test guarantees that the byte at the UUID length exists in baBuf before it is
        // read.
        if(strInputData.startsWith(CHARACTERISTIC_TRUCONNECT_MODE_UUID) && m_iLastCmdSent == CMD_READ_MODE  && baBuf.length() > CHARACTERISTIC_TRUCONNECT_MODE_UUID.length()) {
            byte[] baPackage = baBuf.toByteArray();
            //the mode byte follows the characteristic UUID
            byte baMode = baPackage[CHARACTERISTIC_TRUCONNECT_MODE_UUID.length()];

            ScannerHandler.gLogger.putt("BlueSnapRTSScanner.TruConnectMode: %d\n",  baMode);

            // A mode byte outside 1 to 3 matches no case, so the buffer is cleared and nothing
            // further is sent.
            switch(baMode) {
                case STREAM_MODE:
                    SendMessage(180, 1, null);
                    break;
                case LOCAL_COMMAND_MODE:
                    String strOutputData = "BlueSnap device in wrong state: LOCAL_COMMAND_MODE";
                    showToast(strOutputData);
                    finishMode();
                    break;
                case REMOTE_COMMAND_MODE:
                    configSession();
                    break;
            }

            // Cleared so that the mode reply is not parsed again as a command reply.
            m_strSavedData.clear();

        } else {
            blnReturn = processCmdModeResponse(strInputData);

            if(blnReturn) {
                //reset the last command before fetching the next one
                m_iLastCmdSent = CODE_SUCCESS;

                int iNextCmd = getNextCommand();

                // -1 means nothing is queued, so the configuration session ends.
                if(iNextCmd > -1) {
                    sendCommand(iNextCmd);
                } else {
                    finishMode();
                }
            }
        }

        return blnReturn;
    }


    /**
     * Buffers and parses a command reply like processCommandResponse but never sends a follow-up
     * command; text starting with the mode UUID is left unparsed and gives false.
     */
    protected boolean parsePacket(ByteArrayBuffer baBuf) {
        ScannerHandler.gLogger.putt("BlueSnapRTSScanner.parsePacket\n");
        boolean blnReturn = false;
        super.processCommandResponse(baBuf);

        String strInputData = new String(m_strSavedData.toByteArray());

        if(!strInputData.startsWith(CHARACTERISTIC_TRUCONNECT_MODE_UUID))
            blnReturn = processCmdModeResponse(strInputData);

        return blnReturn;
    }

    /**
     * Returns true only when a full reply has been recognised, and then clears the buffer. A
     * header such as "R000012" gives code 0 and declared length 12; the reply is accepted when the
     * text after the echo and header lines adds up to that length.
     */
    boolean processCmdModeResponse(String strInputData) {

        ScannerHandler.gLogger.putt("BlueSnapRTSScanner. parseResponse\n");
        boolean blnReturn = false, blnFound = true;
        ScannerHandler.gLogger.putt("BlueSnapRTSScanner.CmdModeParser: L=%d \n", strInputData.length());

        String[] straPackets = strInputData.split("\r\n");

        //a response needs at least one line break, except after the echo/header commands
        if( (straPackets != null && straPackets.length > 1) || m_iLastCmdSent == CMD_ENABLE_ECHO || m_iLastCmdSent == CMD_ENABLE_HEADER) {
            //number of echoed command lines preceding the response
            int iEchoLines;

            // For most commands the first line is taken as the echoed command; after echo-enable
            // or header-enable, it counts only if it contains that command's text, since echo may
            // not be active yet.
            if(m_iLastCmdSent != CMD_ENABLE_ECHO && m_iLastCmdSent != CMD_ENABLE_HEADER) {
                iEchoLines = 1;
            } else if(isThereEcho(m_iLastCmdSent, straPackets[0])) {
                iEchoLines = 1;
            } else {
                iEchoLines = 0;
            }

            //data packages must start with the 'R' response header
            int iPacketHeaderIdx = findPacketHeaderPosition(straPackets);
            //examples
            //0 = command , 2 = response header
            //0 = command , 1 = response header if echo is off; always 1 if echo is on
            //0 = response header

            if(straPackets.length > 1 && iPacketHeaderIdx > -1) {
                parseHeader(straPackets[iPacketHeaderIdx].replace("\r\n", ""));

                // With a declared length below 2, the length check and processResponseCode are
                // skipped, yet blnFound stays true, so the reply counts as received.
                if(m_iResponseDataLength >= 2) {

                    //+2 = the "\r\n" removed from each line by split
                    int iActualResponseDataLength = strInputData.length() - (straPackets[iPacketHeaderIdx].length() + 2 + (straPackets[0].length() + 2) * iEchoLines);

                    int iDataIdx = iEchoLines;
                    // iPacketHeaderIdx is always at least 0 here, so data starts on the line after
                    // the header.
                    if(iPacketHeaderIdx >= 0)
                        iDataIdx = iPacketHeaderIdx;
                    iDataIdx++;

                    //data = lines after the response header; prompt lines starting with '>' are not counted
                    String strData = "";
                    for(; iDataIdx < straPackets.length; iDataIdx++) {
                        // Lines starting with '>' are dropped from the data and their length is
                        // taken off the measured length.
                        if(!straPackets[iDataIdx].startsWith(">"))
                            strData = strData + straPackets[iDataIdx];
                        else
                            iActualResponseDataLength -= straPackets[iDataIdx].length();
                    }

                    int iAdjustmentCharacter = 0;

                    // Adds two characters for each line beyond four when the declared length is
                    // under 500; for example, 6 lines give an allowance of 4.
                    if(straPackets.length > 4 && m_iResponseDataLength < 500) {
                        iAdjustmentCharacter = ( straPackets.length -4 ) *2;
                    }
                    ScannerHandler.gLogger.putt("BlueSnapRTSScanner.parseResponse: iRespL=%d ActualL=%d [Actual2=%d] straPackets.length=%d\n", m_iResponseDataLength, iActualResponseDataLength, iAdjustmentCharacter, straPackets.length);
                    // A length that matches neither way sets blnFound false, so the buffered text
                    // waits for more packets.
                    if(iActualResponseDataLength == m_iResponseDataLength || iActualResponseDataLength + iAdjustmentCharacter == m_iResponseDataLength) {
                        ScannerHandler.gLogger.putt("BlueSnapRTSScanner.all data received\n");
                        ScannerHandler.gLogger.putt("BlueSnapRTSScanner.parseData: %s\n", strInputData);

                        String strOutputData;

                        // Other commands get only the concatenated data lines; get-all gets the
                        // whole raw text, echo and header included, for the searches in
                        // processGetAlResponse.
                        if(m_iLastCmdSent != CMD_GET_ALL)
                            strOutputData = strData.replace("\r\n", "");
                        else
                            strOutputData = strInputData;

                        // processCommandResponseRTS always returns true, so only a nonzero
                        // response code reaches this failure branch.
                        if(!processResponseCode(m_iResponseCode, strOutputData)) {
                            strOutputData = String.format("BlueSnapRTSScanner. response from command failed: %d\n", m_iResponseCode);
                            ScannerHandler.gLogger.putt(strOutputData);
                            showToast(strOutputData);
                            finishMode();
                        }

                    } else {
                        blnFound = false;
                    }
                }
            } else {
                ScannerHandler.gLogger.putt("BlueSnapRTSScanner.parseResponse.3\n");
                blnFound = false;
            }
            blnReturn = blnFound;
        } else {
            ScannerHandler.gLogger.putt("BlueSnapRTSScanner.parseResponse.2\n");
        }

        if(blnReturn)
            m_strSavedData.clear();


        return blnReturn;
    }

    int findPacketHeaderPosition(String[] straPackets) {
        int iIdx = -1;

        for(int i = 0;i < straPackets.length;i++) {
            if(isPacketHeader(straPackets[i])) {
                iIdx = i;
                break;
            }
        }

        ScannerHandler.gLogger.putt("BlueSnapRTSScanner.findPacketHeaderPosition: %d\n", iIdx);

        return iIdx;
    }

    //header format: 'R', response code digit, response data length
    private boolean parseHeader(String straResponseHeaderInfo) {
        boolean blnReturn = false;
        ScannerHandler.gLogger.putt("parseHeader: %s\n", straResponseHeaderInfo);

        // The character after 'R' is the code digit and the rest is the length, so "R000123" gives
        // 0 and 123; a non-digit throws NumberFormatException.
        m_iResponseCode = Integer.valueOf( "" + straResponseHeaderInfo.charAt(1));
        m_iResponseDataLength = Integer.valueOf(straResponseHeaderInfo.substring(2));

        ScannerHandler.gLogger.putt("detected code: %d, response data length: %d\n", m_iResponseCode, m_iResponseDataLength);

        return blnReturn;
    }

    private boolean isPacketHeader(String strData) {
        boolean blnResponse = strData != null && strData.length() == 7 && strData.startsWith("R");

        ScannerHandler.gLogger.putt("BlueSnapRTSScanner.isPacketHeader:%s [l=%d] Result=%s\n", strData, strData.length(),
                blnResponse ? "true" : "false");

        return blnResponse;
    }

    /**
     * Only CODE_SUCCESS runs the per-command handler; every other code returns false.
     */
    private boolean processResponseCode(int iCode, String strData) {
        boolean blnSuccessfullResponseCode = false;
        String strResponseCode = BlueSnapRTSScanner.getResponseCodeText(iCode);
        ScannerHandler.gLogger.putt("BlueSnapRTSScanner.processResponseCode.response code: %d (%s)\n", iCode, strResponseCode);


        switch(iCode) {
            case CODE_SUCCESS:
                blnSuccessfullResponseCode = processCommandResponseRTS(strData);
                break;
            default:
                break;
        }

        return blnSuccessfullResponseCode;
    }

    /**
     * Acts on the last command sent and resets it to 0 for the three handled ids; other commands
     * such as echo, header or save pass through with no action.
     */
    private boolean processCommandResponseRTS(String strData) {
        boolean blnResponse = true;
        ScannerHandler.gLogger.putt("Current command: %d\n",  m_iLastCmdSent);
        switch(m_iLastCmdSent) {
            case CMD_RTS_ENABLE:
                // key enable RTS line on
                m_iLastCmdSent = CODE_SUCCESS;
                showToast(rts_line_on);
                break;
            case CMD_RTS_DISABLE:
                //key disable RTS line off
                m_iLastCmdSent = CODE_SUCCESS;
                showToast(rts_line_off);
                break;
            case CMD_GET_ALL:
                //key get all response
                m_iLastCmdSent = CODE_SUCCESS;
                processGetAlResponse(strData);
                break;
        }

        return  blnResponse;
    }

    /**
     * Codes outside 0 to 7, negatives included, are caught here; 9, for example, gives "Unknown
     * response code: 9".
     */
    public static String getResponseCodeText(int iCode) {
        String strResponseCode;

        try {
            strResponseCode = BlueSnapRTSScanner.CODE_STRING[iCode];
        } catch (IndexOutOfBoundsException iobe) {
            strResponseCode = "Unknown response code: " + iCode;
        }

        return strResponseCode;
    }

    private void processGetAlResponse(String strData) {
        ScannerHandler.gLogger.putt("BlueSnapRTSScanner.processGetAlResponse: %s\n", strData);

        // Exact substring searches, spaces included; a change in the module's listing layout makes
        // them return -1.
        uaf0 = strData.indexOf("ua f     : 0");
        gpio3 = strData.indexOf("#  3 stdio");

        if (uaf0 == -1 ) {
            showToast(rts_flow_exception);
        }
        if (gpio3 == -1 ) {
            showToast(rts_gpio_exception);
        }
    }

    /**
     * Compares against the command text without its carriage return; any command other than the
     * two enable commands gives false.
     */
    boolean isThereEcho(int iCmd, String strEcho) {

        boolean blnReturn = false;

        switch(iCmd) {
            case CMD_ENABLE_HEADER:
                blnReturn = strEcho.contains(prepareEnableHeaderCmd());
                break;

            case CMD_ENABLE_ECHO:
                blnReturn = strEcho.contains(prepareEnableEchoCmd());
                break;

        }

        ScannerHandler.gLogger.putt("BlueSnapRTSScanner.isThereEcho: %B\n", blnReturn);

        return blnReturn;
    }

    /**
     * Same text as the matching CMD_DATA rows without the trailing carriage return.
     */
    public final String prepareEnableHeaderCmd() {
        return "set sy c h 1";
    }

    public final String prepareEnableEchoCmd() {
        return "set sy c e 1";
    }

    public final String prepareGetAllCmd() {
        return "get al";
    }

    //Turn RTS line on, off or pulse for a given number of milliseconds.
    synchronized boolean setRTSline(int iOnOffPulse, int iPulseDuration) {
        boolean blnReturn = false;

        ScannerHandler.gLogger.putt("BlueSnapRTSScanner.setRTSline [%d, %d]\n", iOnOffPulse, iPulseDuration);
        if(uaf0 == -1) {
            showToast(rts_flow_exception);
        }
        else if(gpio3 == -1) {
            showToast(rts_gpio_exception);
        }
        else {
            // Clearing the queue keeps leftover configuration commands from being sent after the
            // RTS replies.
            m_lstCommands.clear();

            switch(iOnOffPulse) {
                case CMD_RTS_ENABLE:
                case CMD_RTS_DISABLE:
                    sendCommand(iOnOffPulse);
                    break;
                case CMD_RTS_PULSE:
                    if(iPulseDuration > 0) {//pulse
                        sendCommand(CMD_RTS_ENABLE);
                        // now setup timer
                        startTimerPulse(iPulseDuration);
                        //the timer turns the line off afterwards
                    }
                    break;
                default:
                    break;
            }

            blnReturn = true;
        }

        return blnReturn;
    }

    //Timer to reset the RTS line after a specified time of pulsing it up.
    private void startTimerPulse(int iPeriod) {

        ScannerHandler.gLogger.putt("BlueSnapRTSScanner.starttimerPulse[%d]\n", iPeriod);

        stopTimerPulse();

        // Must create a new TimerTask and Timer as an object
        taskPulse = new TimerTask() {
            @Override
            public void run() {
                // Holds the same lock as the synchronized methods, so the disable command cannot
                // interleave with reply processing or setRTSline.
                synchronized (BlueSnapRTSScanner.this) {
                    if(taskPulse != this)
                        return;
                    stopTimerPulse();
                    m_lstCommands.clear();
                    sendCommand(CMD_RTS_DISABLE);
                }
            }
        };

        if(taskPulse  != null) {
            timerPulse = new Timer();

            if(timerPulse  != null) {
                //last two parameters: delay, period
                timerPulse.scheduleAtFixedRate(taskPulse, iPeriod, iPeriod);
            } else {
                ScannerHandler.gLogger.putt("BlueSnapRTSScanner.starttimerPulse. timerPulse = null\n");
            }
        } else {

            ScannerHandler.gLogger.putt("BlueSnapRTSScanner.starttimerPulse. taskPulse = null\n");
        }
    }

    /**
     * Can be called repeatedly; nulling both fields makes a task already waiting on the lock
     * return at its identity check.
     */
    protected synchronized void stopTimerPulse() {

        ScannerHandler.gLogger.putt("BlueSnapRTSScanner.stoptimerPulse\n");

        if(taskPulse  != null) {
            taskPulse.cancel();
            taskPulse  = null;
        }

        if(timerPulse != null) {
            timerPulse .cancel();
            timerPulse  = null;
        }
    }


    /**
     * Stops a pending pulse so no disable command is sent after the resource is released.
     */
    @Override
    public void releaseResource() {
        super.releaseResource();
        stopTimerPulse();
    }
} //end BlueSnapRTSScanner
