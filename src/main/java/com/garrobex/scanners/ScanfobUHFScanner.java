/*
 * Drives a UHF RFID scanner over a text protocol in which every frame starts with "$:" and ends
 * with CRLF. Public methods patch or rebuild frames in the static CMD_DATA table, queue follow-up
 * commands with putCommand and send the first one through sendCommand. processCommandResponse
 * parses each reply from the m_strSavedData buffer, chooses a handler by m_iLastCmdSent and then
 * sends the next queued command, or calls finishMode when the queue is empty. parsePacket handles
 * tag data that arrives without being asked for, and uses one-shot flags to chain a write, lock,
 * TID read or user-data read onto the tag it has just seen. Because CMD_DATA is static, every
 * instance shares the same frame bytes and each patch made by one instance shows up in the others.
 */
package com.garrobex.scanners;

import java.nio.charset.Charset;

import static com.garrobex.scanners.ScannerHandler.gLogger;

public class ScanfobUHFScanner extends RfidScanner {

    protected static final byte CMD_SET_CONSTANT_READ = 1;
    protected static final byte CMD_SET_SINGLE_READ = 2;
    protected static final byte CMD_GET_MODE = 3;
    protected static final byte CMD_START_TRIGGER_15693HF = 4;
    protected static final byte CMD_START_TRIGGER_14443HF = 5;
    protected static final byte CMD_START_TRIGGER_UHF = 6;
    protected static final byte CMD_SET_ISO14443 = 7;
    protected static final byte CMD_SET_ISO15693 = 8;
    protected static final byte CMD_READ_DATA = 9;
    protected static final byte CMD_READ_TID = 10;
    protected static final byte CMD_SET_POWER = 11;
    protected static final byte CMD_SET_AUTOOFF = 12;
    protected static final byte CMD_WRITE_ID = 13;
    protected static final byte CMD_WRITE_USER_DATA = 14;
    protected static final byte CMD_SET_SINGLE_READ_EPC = 15;
    protected static final byte CMD_LOCK_TAG = 16;
    protected static final byte CMD_READ_USER_DATA = 17;
    protected static final byte CMD_SET_TOGGLE_IOS_KEYBOARD = 18;
    protected static final byte CMD_SET_PROTOCOL_FLAG_SEL_MORE_4K = 19;
    protected static final byte CMD_SET_PROTOCOL_FLAG_SEL_LESS_4K = 20;

    /**
     * Frames are indexed by the command constants above. The methods below patch single characters
     * in place: index 11 of entries 1 and 2 holds the beep flag, indexes 12-13 choose what a read
     * returns, indexes 16-19 of entry 1 hold the scanning and interval times, and indexes 8-9 of
     * entry 11 hold the power. Entries 9, 10 and 12 are replaced whole by makeReadUserDataCommand,
     * the TID builders and setAutoOffTime.
     */
    protected static byte[][] CMD_DATA = {
            /* 0 */new byte[0],
            /* 1 */new byte[]{(byte) '$', (byte) ':', (byte) '1', (byte) '2', (byte) '0', (byte) '0', (byte) '0', (byte) 0x45, (byte) '0', (byte) '1', (byte) '0', (byte) '0', (byte) '0', (byte) '1', (byte) '0', (byte) '0', (byte) '0',
                    (byte) '4', (byte) '0', (byte) '5', '\r', '\n'},
            /* 2 */new byte[]{(byte) '$', (byte) ':', (byte) '1', (byte) '2', (byte) '0', (byte) '0', (byte) '0', (byte) 0x45, (byte) '0', (byte) '2', (byte) '0', (byte) '0', (byte) '0', (byte) '2', (byte) '0', (byte) '0', (byte) '0',
                    (byte) '4', (byte) '0', (byte) '5', '\r', '\n'},
            /* 3 */new byte[]{(byte) '$', (byte) ':', (byte) '0', (byte) '6', (byte) '0', (byte) '0', (byte) '0', (byte) 0x45, '\r', '\n'},
            /* 4 */new byte[]{(byte) '$', (byte) ':', (byte) '0', (byte) '8', (byte) '0', (byte) '0', (byte) '2', (byte) '1', (byte) '0', (byte) 0x35, '\r', '\n'},
            /* 5 */new byte[]{(byte) '$', (byte) ':', (byte) '0', (byte) '8', (byte) '0', (byte) '0', (byte) '3', (byte) '1', (byte) '0', (byte) 0x38, '\r', '\n'},
            /* 6 */new byte[]{(byte) '$', (byte) ':', (byte) '0', (byte) '8', (byte) '0', (byte) '0', (byte) '1', (byte) '1', (byte) '0', (byte) 0x35, '\r', '\n'},
            /* 7 */new byte[]{(byte) '$', (byte) ':', (byte) '0', (byte) '8', '0', '0', '0', 'F', '0', '2', '\r', '\n'},
            /* 8 */new byte[]{(byte) '$', (byte) ':', (byte) '0', (byte) '8', '0', '0', '0', 'F', '0', '1', '\r', '\n'},
            /* 9 */new byte[]{(byte) '$', (byte) ':'},
            /* 10 */new byte[]{(byte) '$', (byte) ':'},
            /* 11 */new byte[]{(byte) '$', (byte) ':', (byte) '0', (byte) 'A', (byte) '0', (byte) '0', (byte) '1', (byte) 'F', (byte) '0', (byte) '1', (byte) '0', (byte) '0', '\r', '\n'},
            /* 12 */new byte[]{(byte) '$', (byte) ':', (byte) '0', (byte) 'A', (byte) '0', (byte) '0', (byte) '0', (byte) 'D', (byte) 'F', (byte) 'D', (byte) '1', (byte) 'F', '\r', '\n'},
            /* 13 */new byte[]{(byte) '$', (byte) ':', (byte) '2', (byte) '4', (byte) '0', (byte) '0', (byte) '1', '2', (byte) '0', (byte) '5'},
            /* 14 */new byte[0],
            /* 15 */new byte[]{(byte) '$', (byte) ':', (byte) '1', (byte) '2', (byte) '0', (byte) '0', (byte) '0', (byte) 0x45, (byte) '0', (byte) '2', (byte) '0', (byte) '1', (byte) '0', (byte) '3', (byte) '0', (byte) '0', (byte) '0',
                    (byte) '4', (byte) '0', (byte) '4', '\r', '\n'},
            /* 16 */new byte[0],

    };
    /**
     * Holds the last response line, from its header up to but not including the CRLF, as cut out
     * by processStandardResponse or processWriteIdCommand. After a read completes it is
     * overwritten with the formatted post string.
     */
    String m_strResponse = "";
    /**
     * Holds the EPC of the last tag. When TID or user data is posted, the reader returns PC+EPC,
     * so parsePacket drops the first four characters to get this value.
     */
    String m_strLatestEPC = "";
    /**
     * Holds the tag string exactly as parsePacket received it. It is passed as the target tag for
     * user-data reads.
     */
    String m_strLatestPC_EPC = "";
    /**
     * Collects the data from each CMD_READ_DATA response in turn. It is cleared once the result
     * has been posted.
     */
    String m_strLatestUD = "";
    String m_strLatestTID = "";
    ByteArrayBuffer m_baData = null;
    /**
     * Set from the single character at index 9 of a GET_MODE response.
     */
    private int m_iCurrentMode = 0;
    /**
     * Only the value 1 selects the 15693 trigger frame. The default 8, and any other value,
     * selects 14443.
     */
    protected int m_ReaderMode = 8;
     /**
      * sendCommand sets this to 0 before each send, and the response parsers fill it from two hex
      * characters. Every result branch treats 0 as success.
      */
     protected int m_iResponseCode = 0;
    protected int m_iDataOffset = 0;  // start index for reading data
    /**
     * One-shot flags. They are set by writeUserData with a null tag or by lockTag, and the next
     * tag packet in parsePacket clears them through prepareWriteUserData or
     * prepareWriteTagPassword.
     */
    protected boolean m_bWriteUserData = false;
    protected boolean m_bWritTagPassword = false;
    protected String m_strTag = "";
    protected String m_strNewTagId = "";
    protected String m_strUserData = "";
    protected String payload = "";
    protected boolean m_bBeep = true;
    protected boolean m_bWriteID = false;
    /**
     * Replaced by m_iUserDataSize before each automatic user-data read.
     */
    protected int m_iDataLength = 4;  // max data length to read
    int lastReadBlock = 0;
    /**
     * readUserData sets this, and every call to makeReadUserDataCommand sets it back to 0.
     */
    int iOveralBankNumToRead = 0;


    ScanfobUHFScanner(String n, String a, ScannerCallbacks scb, int serverType) {
        super(n, a, scb, serverType);
        m_iScannerType = 6;
        m_iStartByte = 0;
        m_iActionByte = 13;  // special byte which helps detect new data from scanner
        m_iEpcOffset = 4;
        gLogger.putt("ScanfobUHF scanner object created\n");

    }

    /**
     * Clears m_iResponseCode so that a code from an earlier command cannot leak into this
     * command's result. Write-ID, write-user-data and lock frames are built now from the current
     * fields; every other command sends its CMD_DATA entry as it stands. Entries 9 and 10 must
     * therefore have been built before CMD_READ_DATA or CMD_READ_TID is sent.
     */
    @Override
    protected void sendCommand(int cmd) {

        gLogger.putt("ScanfobUHFScanner.sendCommand: %d\n", cmd);
        m_iResponseCode = 0;
        super.sendCommand(cmd);
        switch (cmd) {
            case CMD_WRITE_ID:
                sendData(makeWriteIdCommand(m_strNewTagId));
                break;
            case CMD_WRITE_USER_DATA:
                sendData(makeWriteUserDataCommand(m_strTag, m_strUserData, m_iDataOffset));
                break;
            case CMD_LOCK_TAG:
                sendData(makeLockTagCommand(m_strTag, payload));
                break;
            default:
                sendData(CMD_DATA[cmd]);
                break;
        }

    }

    /**
     * 1 initiate mode command
     * 2 set tag id
     */
    public void writeEPC(String newTagId) {
        // Refuses a second EPC write while CMD_WRITE_ID is still queued. Each Integer in the list
        // is unboxed before it is compared with the byte constant.
        for (Integer i : m_lstCommands) {
            if (i == CMD_WRITE_ID) {
                gLogger.putt("writeId-return by reason of cmd present of m_lstCommands");
                return;
            }
        }
        gLogger.putt("ScanfobUHFScanner.writeEPC (%s)\n", newTagId);
        m_iMode = 5;
        m_bWriteID = true;
        // Clearing the queue drops any pending configuration commands, so the write and the
        // read-mode frame queued next are the only work left.
        m_lstCommands.clear();
        m_strNewTagId = newTagId;
        putCommand(CMD_WRITE_ID);
        putCommand(CMD_SET_SINGLE_READ_EPC);

        // Characters 12-13 of entry 15 are set to "02" only for the frame sent on the next line,
        // then set back to "03". Any later send of this entry, including the queued one, therefore
        // carries "03".
        CMD_DATA[CMD_SET_SINGLE_READ_EPC][12] = (byte) '0';
        CMD_DATA[CMD_SET_SINGLE_READ_EPC][13] = (byte) '2';

        sendCommand(CMD_SET_SINGLE_READ_EPC);

        /* Restoring single read just first TAG ID */
        CMD_DATA[CMD_SET_SINGLE_READ_EPC][12] = (byte) '0';
        CMD_DATA[CMD_SET_SINGLE_READ_EPC][13] = (byte) '3';
    }

    public void writeUserData(String tagId, String userData, int offset) {
        gLogger.putt("ScanfobUHFScanner.writeUserData: %s\n", userData);
        m_strTag = tagId;
        m_iDataOffset = offset;
        m_strUserData = userData;
        // A null tag means the tag is not known yet. The flag makes the next tag packet in
        // parsePacket call prepareWriteUserData, which takes that tag as m_strTag.
        m_bWriteUserData = (tagId == null);
        m_iMode = 6;

        m_lstCommands.clear();
        // With a known tag, the write frame goes out at once, built from m_strTag, m_strUserData
        // and m_iDataOffset.
        if (tagId != null) {
            sendCommand(CMD_WRITE_USER_DATA);
        } else {

            /* Constant read: read PC + EPC */
            CMD_DATA[CMD_SET_CONSTANT_READ][12] = (byte) '0';
            CMD_DATA[CMD_SET_CONSTANT_READ][13] = (byte) '3';

            sendCommand(CMD_SET_CONSTANT_READ);
        }
    }

    public void lockTag(String payload) {

        gLogger.putt("ScanfobUHFScanner.killTag payload: %s\n", payload);
        // makeLockTagCommand reads the payload from this field. The flag makes the next tag packet
        // call prepareWriteTagPassword, which queues CMD_LOCK_TAG for that tag.
        this.payload = payload;
        m_bWritTagPassword = true;
        m_iMode = 7;

        m_lstCommands.clear();
        /* Constant read: read just EPC */
        CMD_DATA[CMD_SET_CONSTANT_READ][12] = (byte) '0';
        CMD_DATA[CMD_SET_CONSTANT_READ][13] = (byte) '1';

        sendCommand(CMD_SET_CONSTANT_READ);
    }


    /**
     * Builds the frame as "$:", a two-hex-digit length, a six-character header, the tag id, the
     * characters "03", the word offset, the count, the payload and CRLF. The length counts every
     * byte after the four-character prefix, CRLF included.
     */
    protected byte[] makeWriteUserDataCommand(String id, String message, int dataOffset) {
        byte[] strData = message.getBytes();
        String strMsgHex = arrayToString(strData, strData.length);

        gLogger.putt("ScanfobUHF.makeWriteUserDataCommand: %s\n", strMsgHex);
        // Example: a 24-character id with 8 payload characters gives 14+24+8 = 46, written as
        // "2E", and an array of 50 bytes. The payload then ends just before the CRLF, so the
        // layout fills the array exactly.
        int iDataFrameLen = 14 + id.length() + strMsgHex.length();
        // Counts one unit for every four payload characters, rounded up: 8 characters give (7/4)+1
        // = 2 and 9 characters give 3.
        int nBankNum = (strMsgHex.length() - 1) / 4 + 1;
        int iTagIdLen = id.length() * 2;
        gLogger.putt("ScanfobUHF makeWriteUserDataCommand: %s (%d)\n", strMsgHex, strMsgHex.length());
        gLogger.putt("ScanfobUHF bank num: %d\n", nBankNum);
        String strPC = String.format("%02X00", iTagIdLen);
        String strDataFrameLen = String.format("%02X", iDataFrameLen);
        String strDataLen = String.format("%02X", nBankNum);
        // Only two characters of each formatted field are copied, so the offset and the count must
        // be 0..255 to be sent whole.
        String strDataOffset = String.format("%02X", dataOffset);

        byte[] newCommand = new byte[iDataFrameLen + 4];

        gLogger.putt("ScanfobUHF PC: %s\n", strPC);
        gLogger.putt("ScanfobUHF frame length: %d\n", iDataFrameLen);

        newCommand[0] = '$';
        newCommand[1] = ':';
        newCommand[2] = (byte) strDataFrameLen.charAt(0);
        newCommand[3] = (byte) strDataFrameLen.charAt(1);
        // command header
        newCommand[4] = '0';
        newCommand[5] = '0';
        newCommand[6] = '1';
        newCommand[7] = '4';
        newCommand[8] = '0';
        newCommand[9] = 'A';
        // EPC - tag Id
        System.arraycopy(id.getBytes(), 0, newCommand, 10, id.length());
        // memory bank 3
        newCommand[10 + id.length()] = '0';
        newCommand[11 + id.length()] = '3';
        // word pointer
        newCommand[12 + id.length()] = (byte) strDataOffset.charAt(0);
        newCommand[13 + id.length()] = (byte) strDataOffset.charAt(1);
        //  wr num
        newCommand[14 + id.length()] = (byte) strDataLen.charAt(0);
        newCommand[15 + id.length()] = (byte) strDataLen.charAt(1);
        // payload
        System.arraycopy(strMsgHex.getBytes(), 0, newCommand, 16 + id.length(), strMsgHex.length());
        // trailing \r\n
        newCommand[newCommand.length - 2] = '\r';
        newCommand[newCommand.length - 1] = '\n';


        return newCommand;
    }

    @Override
    public void startConfig() {
        gLogger.putt("ScanfobUHFScanner.startConfig\n");
        bConfigured = false;
        m_iMode = 3;
        putCommand(CMD_SET_POWER);
        putCommand(CMD_SET_AUTOOFF);


        if (m_bConstantRead) {
            sendConstantReadMode();

        } else {
            sendSingleReadMode();

        }
    }

    @Override
    public void setScanningTime(int mSeconds) {
        gLogger.putt("ScanfobUHFScanner.setScanningTime: %d\n", mSeconds);
        // Formats the value as two decimal digits at indexes 16-17 of the constant-read frame, so
        // 7 becomes "07". Only values 0..99 fit in those two digits.
        String strValue = String.format("%02d", mSeconds);
        byte[] value = strValue.getBytes();
        CMD_DATA[CMD_SET_CONSTANT_READ][16] = value[0];
        CMD_DATA[CMD_SET_CONSTANT_READ][17] = value[1];
    }

    @Override
    public void setIntervalTime(int mSeconds) {
        gLogger.putt("ScanfobUHFScanner.setIntervalTime: %d\n", mSeconds);
        // Writes two decimal digits at indexes 18-19 in the same way as setScanningTime, for
        // example 45 becomes "45".
        String strValue = String.format("%02d", mSeconds);
        byte[] value = strValue.getBytes();
        CMD_DATA[CMD_SET_CONSTANT_READ][18] = value[0];
        CMD_DATA[CMD_SET_CONSTANT_READ][19] = value[1];
    }

    public void sendConstantReadMode() {
        // Writes '0' at index 11 when beep is on and '1' when it is off. Characters 12-13 become
        // "01". The mode frame is queued, and GET_MODE is sent first.
        m_iMode = 3;
        CMD_DATA[CMD_SET_CONSTANT_READ][11] = (byte) (m_bBeep ? '0' : '1');
        CMD_DATA[CMD_SET_CONSTANT_READ][12] = (byte) '0';
        CMD_DATA[CMD_SET_CONSTANT_READ][13] = (byte) '1';
        putCommand(CMD_SET_CONSTANT_READ);
        sendCommand(CMD_GET_MODE);
    }

    public void sendSingleReadMode() {
        m_iMode = 3;
        CMD_DATA[CMD_SET_SINGLE_READ][11] = (byte) (m_bBeep ? '0' : '1');
        // Uses "01" only when the EPC alone is posted. Any TID or user-data posting selects "03",
        // so that parsePacket receives the PC prefix it expects to strip.
        if (m_bEpcPost && !m_bTidPost && !(m_bUserDataPost)) {
            /*Restoring single read just read EPC */
            CMD_DATA[CMD_SET_SINGLE_READ][12] = (byte) '0';
            CMD_DATA[CMD_SET_SINGLE_READ][13] = (byte) '1';
        } else {
            /* Restoring single read just read PC + EPC */
            CMD_DATA[CMD_SET_SINGLE_READ][12] = (byte) '0';
            CMD_DATA[CMD_SET_SINGLE_READ][13] = (byte) '3';
        }

        putCommand(CMD_SET_SINGLE_READ);
        sendCommand(CMD_GET_MODE);
    }

    public boolean sendStartTriggerUHF() {
        gLogger.putt("ScanfobUHFScanner.sendStartTriggerUHF\n");
        boolean bRet = false;
        // The trigger is sent only when no setup mode is active (m_iMode is 0); otherwise the
        // method returns false. The frame goes through sendData directly, so m_iResponseCode is
        // not reset and super.sendCommand is not called.
        if (m_iMode != 0) {
            gLogger.putt("ScanfobUHF we are in the middle of setup process, interrupt\n");

        } else {
            m_lstCommands.clear();
            sendData(CMD_DATA[CMD_START_TRIGGER_UHF]);
            bRet = true;
        }
        return bRet;
    }

    public boolean sendStartTriggerHF() {
        gLogger.putt("ScanfobUHFScanner.sendStartTriggerHF\n");
        boolean bRet = false;
        if (m_iMode != 0) {
            gLogger.putt("ScanfobUHF we are in the middle of setup process, interrupt\n");

        } else {
            m_lstCommands.clear();
            // Only m_ReaderMode 1 selects the 15693 frame; every other value sends the 14443
            // frame.
            sendData(CMD_DATA[(m_ReaderMode == 1) ? CMD_START_TRIGGER_15693HF : CMD_START_TRIGGER_14443HF]);
            bRet = true;
        }
        return bRet;
    }


    /**
     * The handlers below read the accumulated m_strSavedData rather than the data argument. Bytes
     * left after the first CRLF stay in that buffer for the next response.
     */
    @Override
    protected boolean processCommandResponse(ByteArrayBuffer data) {
        boolean isHandled = super.processCommandResponse(data);

        String strMsg = "";
        strMsg = new String(data.toByteArray());

        gLogger.putt("ScanfobUHFScanner.processCommandResponse: %d\n", m_iLastCmdSent);
        // Bytes with no "$:" are treated as tag data and passed to parsePacket. Its result decides
        // whether the queue moves on.
        if (!strMsg.contains("$:")) {
            gLogger.putt("ScanfobUHF received data packet instead of response for command. quit.\n");
            isHandled = parsePacket(data);
        } else {

            switch (m_iLastCmdSent) {
                case CMD_SET_POWER:
                case CMD_SET_AUTOOFF:
                    isHandled = processStandardResponse("$:0600");
                    break;
                case CMD_SET_CONSTANT_READ:
                case CMD_SET_SINGLE_READ:
                case CMD_SET_SINGLE_READ_EPC:
                    isHandled = processSetModeCommand();
                    break;
                case CMD_GET_MODE:
                    isHandled = processGetModeCommand();
                    break;
                case CMD_START_TRIGGER_15693HF:
                case CMD_START_TRIGGER_14443HF:
                    isHandled = processStartTriggerCommand();
                    break;
                case CMD_START_TRIGGER_UHF:
                    isHandled = processStartTriggerCommand();
                    break;
                case CMD_SET_ISO14443:
                case CMD_SET_ISO15693:
                    isHandled = processStandardResponse("$:08000");
                    break;
                // Whatever the outcome, characters 12-13 of the single-read frame are reset to
                // "01". The result message carries 1 only when a response was found and its code
                // is 0.
                case CMD_WRITE_USER_DATA:
                    isHandled = processStandardResponse("$:06");
                    CMD_DATA[CMD_SET_SINGLE_READ][12] = (byte) '0';
                    CMD_DATA[CMD_SET_SINGLE_READ][13] = (byte) '1';
                    // user data written response
                    SendMessage(129, (isHandled && (m_iResponseCode == 0)) ? 1 : 0, null);

                    // Example: a response code of 2 produces "Could not write User
                    // Data\nErrorCode[2]:Locked memory bank".
                    String strResult = "";
                    if (m_iResponseCode != 0) {
                        strResult = String.format("\nErrorCode[%d]:%s", m_iResponseCode, ParseResponseCode(m_iResponseCode));
                    }
                    if (isHandled) {
                        if (m_iResponseCode == 0)
                            strResult = "User Data written OK";
                        else strResult = "Could not write User Data" + strResult;
                    } else strResult = "Could not write User Data" + strResult;
                    synchronized (this) {
                        showToast(strResult);
                    }
                    break;
                case CMD_LOCK_TAG:
                    isHandled = processStandardResponse("$:06");
                    CMD_DATA[CMD_SET_SINGLE_READ][12] = (byte) '0';
                    CMD_DATA[CMD_SET_SINGLE_READ][13] = (byte) '1';
                    // lock tag response
                    SendMessage(150, (isHandled && (m_iResponseCode == 0)) ? 1 : 0, null);
                    String strResult1 = "";
                    if (m_iResponseCode != 0) {
                        strResult1 = String.format("\nErrorCode[%d]:%s", m_iResponseCode, ParseResponseCode(m_iResponseCode));
                    }
                    if (isHandled) {
                        if (m_iResponseCode == 0)
                            strResult1 = "LOCK TAG OK";
                        else strResult1 = "Could not Lock TAG" + strResult1;
                    } else strResult1 = "Could not Lock TAG" + strResult1;

                    synchronized (this) {
                        showToast(strResult1);
                    }
                    break;
                // Each successful chunk is appended to m_strLatestUD. Another read is queued only
                // while iOveralBankNumToRead is above 0; otherwise the joined data is formatted,
                // posted and cleared, and single read goes back to the PC+EPC selection.
                case CMD_READ_DATA:
                    isHandled = processReadUserDataCommand();
                    if (isHandled) {
                        m_strLatestUD += m_strTrueData;
                        gLogger.putt("detected UD: %s\n", m_strLatestUD);
                        if (iOveralBankNumToRead > 0) {
                            makeReadUserDataCommand(lastReadBlock, iOveralBankNumToRead, m_strLatestPC_EPC);
                            putCommand(CMD_READ_DATA);
                        } else {
                            gLogger.putt("last part data received\n");
                            //got last data part, post it and exit
                            strMsg = formatData();
                            m_strResponse = strMsg;
                            m_strLatestUD = "";
                            setPCFormat();

                            super.postData(strMsg);
                            // The reader was switched to single read for this read, so constant
                            // read is queued again to restore it.
                            if (m_bConstantRead) {
                                gLogger.putt("constant read mode was disabled, need to enable again\n");
                                putCommand(CMD_SET_CONSTANT_READ);
                            }
                            showProgress(false, null);
                        }
                    }
                    // On a device error, isHandled becomes true only in constant-read mode, so the
                    // queue carries on and restores constant read. Otherwise isHandled stays false
                    // and no next command is sent from here.
                    if (m_iResponseCode != 0) {

                        setPCFormat();

                        if (m_bConstantRead) {
                            gLogger.putt("constant read mode was disabled, need to enable again\n");
                            putCommand(CMD_SET_CONSTANT_READ);
                            isHandled = true;
                        }

                        synchronized (this) {
                            showToast(String.format("Failed to read tag User Data\nErrorCode[%d]:%s", m_iResponseCode, ParseResponseCode(m_iResponseCode)));
                        }
                        showProgress(false, null);
                    }
                    break;
                case CMD_READ_TID:
                    isHandled = processReadUserDataCommand();
                    if (isHandled) {
                        m_strLatestTID = m_strTrueData;
                        gLogger.putt("detected TID: %s\n", m_strLatestTID);

                        // When user data is also posted, the TID is kept and a user-data read for
                        // the same PC+EPC string is queued. Example: an m_iUserDataSize of 8 gives
                        // nBankNum (7/2)+1 = 4, and makeReadUserDataCommand turns that into
                        // ((4-1)/4+1)*2 = 2.
                        if (m_bUserDataPost) {

                            m_iDataOffset = 0;
                            m_iDataLength = m_iUserDataSize;
                            int nBankNum = (m_iDataLength - 1) / 2 + 1;

                            gLogger.putt("try to get user data\n");
                            makeReadUserDataCommand(m_iDataOffset, nBankNum, m_strLatestPC_EPC);
                            putCommand(CMD_READ_DATA);
                        } else {
                            // Without user data, the EPC and TID are posted now, and the TID is
                            // cleared so the next tag starts empty.
                            strMsg = formatData();
                            m_strResponse = strMsg;
                            m_strLatestTID = "";
                            super.postData(strMsg);
                            setPCFormat();
                            if (m_bConstantRead) {
                                gLogger.putt("constant read mode was disabled, need to enable again\n");
                                putCommand(CMD_SET_CONSTANT_READ);
                            }
                            showProgress(false, null);
                        }
                    }
                    if (m_iResponseCode != 0) {
                        setPCFormat();
                        if (m_bConstantRead) {
                            gLogger.putt("constant read mode was disabled, need to enable again\n");
                            putCommand(CMD_SET_CONSTANT_READ);
                            isHandled = true;
                        }
                        synchronized (this) {
                            showToast(String.format("Failed to read TID\nErrorCode[%d]:%s", m_iResponseCode, ParseResponseCode(m_iResponseCode)));
                        }
                        showProgress(false, null);
                    }
                    break;
                // The result of the EPC write goes back through sendWriteEPCResponse as 1 or 0,
                // and a toast shows the decoded error code.
                case CMD_WRITE_ID:
                    isHandled = processWriteIdCommand();
                    String strResult2 = "";
                    if (m_iResponseCode != 0) {
                        strResult2 = String.format("\nErrorCode[%d]:%s", m_iResponseCode, ParseResponseCode(m_iResponseCode));
                    }
                    if (isHandled) {
                        if (m_iResponseCode == 0) {
                            super.sendWriteEPCResponse(1);
                            strResult2 = "TAG written OK";
                        } else {
                            strResult2 = String.format("Could not write TAG%s", strResult2);
                            super.sendWriteEPCResponse(0);
                        }
                    } else {
                        strResult2 = String.format("Could not write TAG%s", strResult2);
                        super.sendWriteEPCResponse(0);
                    }
                    synchronized (this) {
                        showToast(strResult2);
                    }
                    break;
            }

            // A handled response sends the next queued command; getNextCommand returning -1 means
            // the queue is empty and finishMode runs.
            if (isHandled) {
                int nCommand = getNextCommand();
                if (nCommand > -1) {
                    sendCommand(nCommand);
                } else {
                    finishMode();

                }
            } else {
                gLogger.putt("ScanfobUHF command not detected\n");
            }

        }
        return isHandled;

    }

    public void readUserData(int iOffset, int iDataLen, String strTagId) {
        m_strTag = strTagId;
        m_iDataOffset = iOffset;
        // Example: an iDataLen of 10 gives (9/2)+1 = 5, and makeReadUserDataCommand then requests
        // ((5-1)/4+1)*2 = 4 and sets this field back to 0.
        iOveralBankNumToRead = (iDataLen - 1) / 2 + 1;
        gLogger.putt("ScanfobUHFScanner.readUserData. Offset:%d Length:%d[%d]  Tag:%s \n", m_iDataOffset, iOveralBankNumToRead, iDataLen, strTagId);
        makeReadUserDataCommand(m_iDataOffset, iOveralBankNumToRead, m_strTag);
        // Clears earlier tag data and buffered bytes so they are not taken as part of this read's
        // response.
        m_baTrueData.clear();
        m_strSavedData.clear();
        m_strTrueData = "";
        m_iMode = 8;
        CMD_DATA[CMD_SET_SINGLE_READ][12] = (byte) '0';
        CMD_DATA[CMD_SET_SINGLE_READ][13] = (byte) '2';
        sendCommand(CMD_READ_DATA);
    }

    protected byte[] makeReadUserDataCommand(int iOffset, int nNumBytes, String strTagId) {
        gLogger.putt("ScanfobUHF makeReadUserDataCommand for tag %s at pos %d with length %d\n", strTagId, iOffset, nNumBytes);
        // The length counts every byte after "$:XX", CRLF included. Example: a 28-character tag
        // gives 42, written as "2A", in an array of 46 bytes.
        int iDataFrameLen = 14 + strTagId.length();
        // Rounds nNumBytes up to a multiple of four, then doubles it: 3 gives 2 and 5 gives 4.
        // Results above 0xFF are capped at 0xFF so the count fits in two hex digits.
        int numBanks = ((nNumBytes - 1) / 4 + 1) * 2;

        // limit max working bank
        if (numBanks > 0xFF) numBanks = 0xFF;

        String strDataFrameLen = String.format("%02X", iDataFrameLen);
        String strDataLen = String.format("%02X", numBanks);

        gLogger.putt("ScanfobUHF makeReadUserDataCommand strBankNum= %s\n", strDataLen);
        // Every build leaves this counter at 0, so the CMD_READ_DATA handler posts after the
        // response to this frame.
        iOveralBankNumToRead = 0;
        String strDataOffset = String.format("%02X", iOffset);

        byte[] newCommand = new byte[iDataFrameLen + 4];
        newCommand[0] = '$';
        newCommand[1] = ':';
        newCommand[2] = (byte) strDataFrameLen.charAt(0);
        newCommand[3] = (byte) strDataFrameLen.charAt(1);
        // command header
        newCommand[4] = '0';
        newCommand[5] = '0';
        newCommand[6] = '1';
        newCommand[7] = '3';
        newCommand[8] = '0';
        newCommand[9] = '5';
        // EPC - tag Id
        System.arraycopy(strTagId.getBytes(), 0, newCommand, 10, strTagId.length());
        // memory bank 3
        newCommand[10 + strTagId.length()] = '0';
        newCommand[11 + strTagId.length()] = '3';
        // word pointer
        newCommand[12 + strTagId.length()] = (byte) strDataOffset.charAt(0);
        newCommand[13 + strTagId.length()] = (byte) strDataOffset.charAt(1);
        //  wr num
        newCommand[14 + strTagId.length()] = (byte) strDataLen.charAt(0);
        newCommand[15 + strTagId.length()] = (byte) strDataLen.charAt(1);
        // trailing \r\n
        newCommand[newCommand.length - 2] = '\r';
        newCommand[newCommand.length - 1] = '\n';

        // Stores the frame in entry 9, so sendCommand(CMD_READ_DATA) sends it.
        CMD_DATA[CMD_READ_DATA] = newCommand;
        return newCommand;
    }


    /**
     * Maps a device code to text for the toasts. Example: a code read as hex "0D" is 13, which
     * gives "Timeout"; any value without a case gives "Unknown error".
     */
    private String ParseResponseCode(int returnedCode) {
        String resultString = "";
        switch (returnedCode) {
            case 0:
                resultString = "Successful operation";
                break;
            case 1:
                resultString = "Location or memory bank not present";
                break;
            case 2:
                resultString = "Locked memory bank";
                break;
            case 3:
                resultString = "Inventory error";
                break;
            case 12:
                resultString = "Invalid parameter";
                break;
            case 13:
                resultString = "Timeout";
                break;
            case 14:
                resultString = "Command not implemented";
                break;
            case 15:
                resultString = "Command not valid or incorrect formatting";
                break;
            case 16:
                resultString = "INVENTORY started by input1, successful operation";
                break;
            case 19:
                resultString = "INVENTORY started by input1, error retuned";
                break;
            case 29:
                resultString = "INVENTORY started by input1, timeout returned";
                break;
            case 32:
                resultString = "INVENTORY started by input2, successful operation";
                break;
            case 35:
                resultString = "INVENTORY started by input2, error returned";
                break;
            case 45:
                resultString = "INVENTORY started by input2, timeout returned";
                break;
            default:
                resultString = "Unknown error";
                break;
        }
        return resultString;
    }


    private boolean processWriteIdCommand() {
        // get response
        gLogger.putt("ScanfobUHF processWriteIdCommand\n");
        String strMsg = "";
        strMsg = new String(m_strSavedData.toByteArray());
        // Needs a "$:06" header followed by the first CRLF in the buffer. If a CRLF comes before
        // the header, the method returns false and leaves the buffer unchanged.
        int iAtPos = strMsg.indexOf("$:06");
        int iLenToSend = strMsg.indexOf("\r\n");
        gLogger.putt("'%s' L=%d iAtPos=%d, iEndPos=%d\n", strMsg, strMsg.length(), iAtPos, iLenToSend);
        if ((iAtPos < 0) ||
                (iLenToSend <= 0) ||
                (iLenToSend < iAtPos) ||
                (iLenToSend > strMsg.length())) {
            return false;
        }
        gLogger.putt("ScanfobUHF response is OK\n");

        String strResponse = strMsg.substring(iAtPos, iLenToSend);
        m_strResponse = strResponse;
        // Characters 6-7 of the response are parsed as hex. If they cannot be parsed, the failure
        // is logged and m_iResponseCode keeps its previous value.
        String strCode = strResponse.substring(6, 8);
        gLogger.putt("ScanfobUHF response code: %s\n", strCode);
        try {
            m_iResponseCode = Integer.parseInt(strCode, 16);
        } catch (NumberFormatException e) {
            gLogger.putt("unable to convert HEX value %s: %s\n", strCode, e.toString());
        }
        String strRemaining = "";
        // Anything after the CRLF is kept as the start of the next response.
        if (strMsg.length() > (iLenToSend + 1)) {
            strRemaining = strMsg.substring(iLenToSend + 2);
        }

        m_strSavedData.clear();
        m_strSavedData.append(strRemaining.getBytes(), 0, strRemaining.length());

        return true;
    }

    private boolean processGetModeCommand() {
        boolean bRet = processStandardResponse("$:");
        // Needs more than 10 characters. The character at index 9 goes through Integer.decode, so
        // a non-digit is logged and m_iCurrentMode keeps its previous value.
        if (bRet && m_strResponse.length() > 10) {
            String strCount = m_strResponse.substring(9, 10);
            try {
                m_iCurrentMode = Integer.decode(strCount);
            } catch (NumberFormatException e) {
                gLogger.putt("ScanfobUHF bad GetMode: %s\n", strCount);
            }
        } else {
            gLogger.putt("ScanfobUHF bad GetMode response\n");
        }
        return bRet;
    }

    private boolean processSetModeCommand() {
        // Accepts any complete "$:" line and records its code.
        boolean isHandled = processStandardResponse("$:");
        return isHandled;
    }

    private boolean processStartTriggerCommand() {
        return processStandardResponse("$:0800");
    }

    private boolean processReadUserDataCommand() {
        gLogger.putt("ScanfobUHF processReadUserDataCommand\n");
        boolean bRet = processStandardResponse("$:");
        // A response containing "$:0800" is rejected even when its line was parsed, so it is not
        // taken as user data.
        if (m_strResponse.contains("$:0800")) {
            gLogger.putt("ScanfobUHF discovery packet detected. interrupt\n");
            bRet = false;
            return bRet;
        }
        if (bRet) {
            // data response (hex)
            String strUserData = m_strResponse;
            gLogger.putt("ScanfobUHF user's data : %s\n", strUserData);
            int dataStartIdx = strUserData.indexOf("$:");
            // The length is built from characters 4-5 followed by characters 2-3, so "$:1000"
            // gives "0010", which is 16. The value is only logged.
            String strDataLen = strUserData.substring(dataStartIdx + 4, dataStartIdx + 6) + strUserData.substring(dataStartIdx + 2, dataStartIdx + 4);
            // data length count bytes in hex
            int count = Integer.parseInt(strDataLen, 16);
            gLogger.putt("ScanfobUHF user's data length: %d\n", count);
            dataStartIdx += 6;

            // processStandardResponse has cut the response to begin at its header, so these two
            // characters are the same ones it stored in m_iResponseCode. A value of 00 keeps the
            // rest of the line as m_strTrueData.
            String strCode = strUserData.substring(dataStartIdx, dataStartIdx + 2);
            int nCode = Integer.parseInt(strCode, 16);
            gLogger.putt("ScanfobUHF data read code: %02X\n", nCode);
            if (0 == nCode) {
                gLogger.putt("ScanfobUHF data read success\n");
                m_strTrueData = strUserData.substring(dataStartIdx + 2);
            } else {
                gLogger.putt("ScanfobUHF data read fail (%02X)\n", nCode);
                bRet = false;
            }
        }
        return bRet;
    }

    protected boolean processStandardResponse(String strHeader) {
        boolean isHandled = false;
        // data packet in mutliple chunks
        gLogger.putt("ScanfobUHF processStandardResponse with prefix %s\n", strHeader);

        // ISO-8859-1 maps each byte to exactly one character, so character positions match byte
        // positions.
        String strMsg = new String(   m_strSavedData.toByteArray(), Charset.forName("ISO-8859-1"));
        gLogger.putt("ScanfobUHF packet %s\n", strMsg);

        // Drops anything before the header. If the header is missing, the method returns false and
        // leaves the buffer for a later chunk.
        int iAtPos = strMsg.indexOf(strHeader);
        if (iAtPos > 0) {
            strMsg = strMsg.substring(iAtPos);
            iAtPos = 0;
        }
        int iLenToSend = strMsg.indexOf("\r\n");
        // A CRLF must follow the header start. A response that has arrived only in part returns
        // false, so the next chunk can complete it.
        if ((iAtPos < 0) ||
                (iLenToSend <= iAtPos))
            return false;
        gLogger.putt("ScanfobUHF processStandardResponse - OK\n");
        String strResponse = strMsg.substring(iAtPos, iLenToSend);
        m_strResponse = strResponse;
        // Example: the characters "0C" give code 12, "Invalid parameter".
        String strCode = strResponse.substring(6, 8);
        gLogger.putt("ScanfobUHF response code: %s\n", strCode);
        int nCode = Integer.parseInt(strCode, 16);
        m_iResponseCode = nCode;
        String strRemaining = "";
        // Bytes after the CRLF are put back into m_strSavedData for the next call.
        if (strMsg.length() > (iLenToSend + 1)) {
            strRemaining = strMsg.substring(iLenToSend + 2);
        }
        m_strSavedData.clear();
        m_strSavedData.append(strRemaining.getBytes(), 0, strRemaining.length());
        isHandled = true;
        return isHandled;
    }


    public void setPacket(byte[] arr) {
        // Raw bytes are added to the same buffer that the response parsers read.
        m_strSavedData.append(arr, 0, arr.length);
    }

    protected String formatData() {
        // Joins the EPC, TID and user data, each only if its posting flag is set, and pushes each
        // part as a variable. A delimiter goes only between parts that are present: EPC and user
        // data without TID give EPC, delimiter, user data.
        String strRet = "";
        String strTmpValue = "";
        if (m_bEpcPost) {
            strTmpValue = formatEPC_TID_CSNData(m_strLatestEPC, m_strEpcPostingFormat, scan_params.byteOrderPost);
            MgapPushVariable("EPC", strTmpValue);
            strRet += strTmpValue;
        }

        if (m_bTidPost) {
            strTmpValue = formatEPC_TID_CSNData(m_strLatestTID, m_strTidPostingFormat, scan_params.byteOrderPost);
            MgapPushVariable("TID", strTmpValue);
            if (strRet.length() > 0) strRet += m_strDelimiter;
            strRet += strTmpValue;
        }

        if (m_bUserDataPost) {
            strTmpValue = formatUserData(m_strLatestUD, m_strUserDataPostingFormat);
            MgapPushVariable("UserData", strTmpValue);
            if (strRet.length() > 0) strRet += m_strDelimiter;
            strRet += strTmpValue;
        }
        return strRet;
    }

    @Override
    protected boolean parsePacket(ByteArrayBuffer data) {

        boolean bRet = false;
        // Packets shorter than three bytes are ignored.
        if (data.length() < 3) return bRet;
        gLogger.putt("ScanfobUHFScanner.parsePacket\n");

        byte[] arrayData = data.toByteArray();
        // skip 0x7f character
        if ((short) arrayData[0] == 0x7f) {
            gLogger.putt("ScanfobUHF 0x7F found!\n");
            data.clear();
            data.append(arrayData, 1, arrayData.length - 1);
            }
            // While a command is outstanding (m_iLastCmdSent is nonzero), tag data is dropped
            // along with everything buffered, so it cannot mix with a command response.
            if (m_iLastCmdSent != 0) {
                gLogger.putt("We are in command process mode. interrupt new data\n");
                m_strTrueData = "";
                m_strSavedData.clear();
                return bRet;
            }
            // A copy of the bytes is kept before super.parsePacket is given the original data.
            ByteArrayBuffer baBuffer = new ByteArrayBuffer(data.length());
            baBuffer.append(data.toByteArray(), 0, data.length());
            bRet = super.parsePacket(data);
            // do not parse short packets (normally they are responses on running commands
            if ((bRet) && ((baBuffer.length() > 1) || (m_strTrueData.length() > 0))) {
                // A tag read with a "$:080000" summary line is cut down to the EPC text by
                // getEPCData.
                if (m_strTrueData.contains("$:080000")
                        && m_strTrueData.endsWith("\r\n")) {
                    // read tag results.  should get EPC
                    m_strTrueData = getEPCData(m_strTrueData);
                } else {
                    gLogger.putt("no tag cnt info in packet\n");
                }
                // Whether the data ended with CRLF is recorded before the CRLF is removed. The
                // "$:" branch below depends on it.
                boolean bLineEnd = m_strTrueData.endsWith("\r\n");
                m_strTrueData = m_strTrueData.replace("\r\n", "");   // notice: delete new row symbol

                m_strLatestPC_EPC = m_strTrueData;
                // When TID or user data is posted, the first four characters are dropped to get
                // the EPC. Example: "3000E2801160" becomes "E2801160".
                if (m_strLatestPC_EPC.length() > 4 && (m_bTidPost || m_bUserDataPost)) {
                    m_strLatestEPC = m_strLatestPC_EPC.substring(4);
                } else {
                    m_strLatestEPC = m_strLatestPC_EPC;
                }
                gLogger.putt("tid: %B, UD: %B, EPC: %B\n", m_bTidPost, m_bUserDataPost, m_bEpcPost);

                stopResponseTimer();
                // Checked in order: a pending user-data write, then a pending lock, then a TID
                // read, then a user-data read. The first match chains its commands, and bRet
                // becomes false.
                if (m_bWriteUserData) {
                    prepareWriteUserData();
                    bRet = false;
                } else if (m_bWritTagPassword) {
                    prepareWriteTagPassword();
                    bRet = false;
                } else if (m_bTidPost) {
                    m_iMode = 8;
                    prepareReadTID(2);
                    showProgress(true, "Reading tag...");
                    bRet = false;
                } else if (m_bUserDataPost) {
                    m_iMode = 8;
                    prepareReadUD();
                    showProgress(true, "Reading tag...");
                    bRet = false;
                } else if (m_strTrueData.contains("$:") && bLineEnd) {
                    m_baTrueData.clear();
                    m_strSavedData.clear();
                    m_strTrueData = "";
                } else if (m_strTrueData.startsWith("$:06")) {
                    //write userData Responce
                    m_baTrueData.clear();
                    m_strSavedData.clear();
                    m_strTrueData = "";
                } else {
                    // strip response header
                    if (m_strTrueData.startsWith("$:"))
                        m_strTrueData = m_strTrueData.substring(14);
                    m_strTrueData = formatData();
                    m_baTrueData.clear();
                    postData(m_strTrueData);
                }
                gLogger.putt("parsed packet: %s\n", m_strTrueData);
                gLogger.putt("rest packet: %s\n", new String(m_baTrueData.toByteArray()));
            }
        return bRet;
    }

    protected String getEPCData(String strRawData) {
        String strTagData = "";
        // split removes trailing empty strings, so the summary line is the last element. The first
        // ten characters of the first line are dropped to give the EPC. Without at least two lines
        // ending in a "$:080000" line, the method returns an empty string.
        String[] splitTagsCount = strRawData.split("\r\n");

        if (splitTagsCount != null && splitTagsCount.length > 1 && splitTagsCount[splitTagsCount.length - 1].startsWith("$:080000")) {
            strTagData = splitTagsCount[0].substring(10).replace("\r\n", "");
            gLogger.putt("detected EPC: %s\n", strTagData);
        }

        return strTagData;
    }

    protected void makeReadFullTIDCommand(String strCmdBody) {
        // Takes the tag text without "$:" and without CR characters. The length is the data length
        // plus 14; a 24-character EPC gives 38, written as "26". The three TID builders differ
        // only in the type field and in "0200" versus "0202", and each stores its frame in entry
        // 10.
        String strType = String.format("%02X", 6);
        String strData = strCmdBody.replace("$:", "");
        strData = strData.replace("\r", "");
        int iCmdLen = strData.length() + 14;
        gLogger.putt("ScanfobUHFScanner.makeReadFullTIDCommand: %s\n", strData);
        strCmdBody = "$:" + String.format("%02X", iCmdLen) + "00130" + "8" + strData + "0200" + strType + "\r\n";
        CMD_DATA[CMD_READ_TID] = strCmdBody.getBytes();
    }

    protected void makeReadTIDCommand(String strCmdBody) {
        String strType = String.format("%02X", 2);
        String strData = strCmdBody.replace("$:", "");
        strData = strData.replace("\r", "");
        int iCmdLen = strData.length() + 14;
        gLogger.putt("ScanfobUHFScanner.makeReadTIDCommand: %s\n", strData);
        strCmdBody = "$:" + String.format("%02X", iCmdLen) + "00130" + "8" + strData + "0200" + strType + "\r\n";
        CMD_DATA[CMD_READ_TID] = strCmdBody.getBytes();
    }

    protected void makeReadUTIDUCommand(String strCmdBody) {
        String strType = String.format("%02X", 4);
        String strData = strCmdBody.replace("$:", "");
        strData = strData.replace("\r", "");
        int iCmdLen = strData.length() + 14;
        gLogger.putt("ScanfobUHFScanner.makeReadUTIDUCommand: %s\n", strData);
        strCmdBody = "$:" + String.format("%02X", iCmdLen) + "00130" + "8" + strData + "0202" + strType + "\r\n";
        CMD_DATA[CMD_READ_TID] = strCmdBody.getBytes();
    }

    @Override
    public void setPower(int dB) {
        gLogger.putt("ScanfobUHFScanner.setPower: %d\n", dB);

        // Stores 19 minus the given value as two hex digits at indexes 8-9 of the power frame. An
        // input of 5 gives 14, written as "0E"; inputs 0..19 give "13" down to "00".
        dB = 19 - dB;
        gLogger.putt("ScanfobUHFScanner.setPower converted power (19-power): %d\n", dB);

        String strPower = String.format("%02X", dB);
        CMD_DATA[CMD_SET_POWER][8] = (byte) strPower.charAt(0);
        CMD_DATA[CMD_SET_POWER][9] = (byte) strPower.charAt(1);
    }


    /**
     * Builds "$:", a length, a fixed header, the tag id and a fixed tail ending in CRLF. An
     * odd-length id gets a leading "0"; if half its length is then odd, "00" is also prepended.
     * Example: "ABCDEF" becomes "00ABCDEF" with a length of 20, written as "14", in 24 bytes.
     * "ABC" becomes "0ABC" with a length of 16.
     */
    protected static byte[] makeWriteIdCommand(String tagId) {
        gLogger.putt("ScanfobUHFScanner.makeWriteIdCommand (%s)\n", tagId);
        if (null == tagId) return null;
        byte[] command = new byte[]{(byte) '0', (byte) '0', (byte) '0', (byte) '0', (byte) '\r', (byte) '\n'};
        byte[] bzCmdHead = new byte[]{(byte) '0', (byte) '0', (byte) '1', (byte) '2', (byte) '0', (byte) 'A'};
        if (tagId.length() % 2 == 1) {
            tagId = "0" + tagId;
        }
        int iFrameLen = 12 + tagId.length();
        gLogger.putt("tag length: %d\n", tagId.length());

        if ((tagId.length() / 2) % 2 == 1) {
            iFrameLen += 2;
            tagId = "00" + tagId;
        }
        gLogger.putt("frame (%d)\n", iFrameLen);
        String strLen = String.format("%02X", iFrameLen);
        ByteArrayBuffer b = new ByteArrayBuffer(0);
        b.append((byte) '$');
        b.append((byte) ':');
        b.append(strLen.getBytes(), 0, strLen.length());
        b.append(bzCmdHead, 0, bzCmdHead.length);
        b.append(tagId.getBytes(), 0, tagId.length());
        b.append(command, 0, command.length);
        command = b.toByteArray();

        return command;
    }

    public void setConstantRead(boolean run, boolean beep, boolean scanNow) {
        // Stores the flags and writes the beep byte into both read frames. Only when scanNow is
        // true is the queue cleared and the chosen mode frame sent at once, without GET_MODE.
        m_bBeep = beep;
        m_bConstantRead = run;
        setBeep(m_bBeep);
        gLogger.putt("ScanfobUHFScanner.setConstantRead: %s, beep=%d\n", m_bConstantRead ? "true" : "false", (m_bBeep ? 1 : 0));
        if (scanNow) {
            m_iMode = 3;
            m_lstCommands.clear();
            if (m_bConstantRead)
                sendCommand(CMD_SET_CONSTANT_READ);
            else sendCommand(CMD_SET_SINGLE_READ);
        }
    }

    public void setBeep(boolean beep) {
        // Writes '0' at index 11 of both the constant-read and the single-read frame when beep is
        // on, and '1' when it is off.
        m_bBeep = beep;
        CMD_DATA[CMD_SET_CONSTANT_READ][11] = (byte) (m_bBeep ? '0' : '1');
        CMD_DATA[CMD_SET_SINGLE_READ][11] = (byte) (!m_bBeep ? '1' : '0');
        gLogger.putt("ScanfobUHFScanner.setBeep: %d\n", (m_bBeep ? 1 : 0));
    }

    protected byte[] makeLockTagCommand(String id, String strPassphrase) {

        // The length counts everything after "$:XX": a 24-character id and an 8-character payload
        // give 40, written as "28", in a 44-byte array.
        int iDataFrameLen = 8 + id.length() + strPassphrase.length();
        gLogger.putt("ScanfobUHF makeKillTagCommand frame length: (%d) payload : %s\n", iDataFrameLen, strPassphrase);

        String strDataFrameLen = String.format("%02X", iDataFrameLen);
        byte[] newCommand = new byte[iDataFrameLen + 4];

        gLogger.putt("ScanfobUHF frame length: %d\n", iDataFrameLen);

        newCommand[0] = '$';
        newCommand[1] = ':';
        newCommand[2] = (byte) strDataFrameLen.charAt(0);
        newCommand[3] = (byte) strDataFrameLen.charAt(1);
        // Lock
        newCommand[4] = '0';
        newCommand[5] = '0';
        newCommand[6] = '1';
        newCommand[7] = '5';
        newCommand[8] = '0';
        newCommand[9] = '8';
        // EPC - tag Id
        System.arraycopy(id.getBytes(), 0, newCommand, 10, id.length());
        // payload
        System.arraycopy(strPassphrase.getBytes(), 0, newCommand, 10 + id.length(), strPassphrase.length());
        // trailing \r\n
        newCommand[newCommand.length - 2] = '\r';
        newCommand[newCommand.length - 1] = '\n';


        return newCommand;
    }


    /**
     *
     * @param url - not use
     * @param muxArr - not use
     * @param size - not use
     */
    @Override
    public void writeNDEFMessage(String url, byte[] muxArr, int size) {
        gLogger.putt("UHFScanner writeNDEFMessage: NOW NOT SUPPORTED\n");
        // Always reports failure (0) using the same message code as the user-data write result.
        SendMessage(129, 0, null);
    }

    void setAutoOffTime(int nSeconds) {
        // Replaces entry 12 with a new frame in which the seconds are four hex digits: 300 gives
        // "$:0A000D012C" followed by CRLF.
        String strCommand = "$:0A000D" + String.format("%04X", nSeconds) + "\r\n";
        gLogger.putt("UHFScanner setAutoOffCommand[%d sec]: %s\n", nSeconds, strCommand);
        CMD_DATA[CMD_SET_AUTOOFF] = strCommand.getBytes();
    }

    void prepareWriteUserData() {
        // read tag id & start write user data
        gLogger.putt("have tag, try to write user data\n");
        m_iMode = 6;
        // Selects "02" in single read, takes the tag just seen as m_strTag, queues the write and a
        // single-read frame, and sends single read now. Clearing the flag keeps later tags from
        // starting another write.
        CMD_DATA[CMD_SET_SINGLE_READ][12] = (byte) '0';
        CMD_DATA[CMD_SET_SINGLE_READ][13] = (byte) '2';
        m_strTag = m_strTrueData;
        putCommand(CMD_WRITE_USER_DATA);
        putCommand(CMD_SET_SINGLE_READ);
        sendCommand(CMD_SET_SINGLE_READ);
        m_strTrueData = "";
        m_bWriteUserData = false;
    }


    void prepareWriteTagPassword() {
        // read tag id & start lock tag
        gLogger.putt("have tag, try to write kill pass\n");
        // If the tag text still holds a "$:" header, its first ten characters are dropped to get
        // the tag id.
        if (m_strTrueData.contains("$:")) {
            m_strTag = m_strTrueData.substring(10);
        } else {
            m_strTag = m_strTrueData;
        }
        m_iMode = 7;
        putCommand(CMD_LOCK_TAG);
        putCommand(CMD_SET_SINGLE_READ);
        sendCommand(CMD_SET_SINGLE_READ);
        m_strTrueData = "";
        m_strSavedData.clear();
        m_bWritTagPassword = false;
    }

    void prepareReadTID(int nTidReadMode) {
        gLogger.putt("Try to read TID/UTIDU data for EPC: %s\n", m_strTrueData);
        // The switch has no default, so a mode other than 0, 1 or 2 leaves entry 10 as it was.
        // parsePacket always passes 2.
        switch (nTidReadMode) {
            case 0:
                makeReadTIDCommand(m_strTrueData);
                break; // only TID
            case 1:
                makeReadUTIDUCommand(m_strTrueData);
                break;// only UTIDU
            case 2:
                makeReadFullTIDCommand(m_strTrueData);
                break; // full TID
        }
        m_baTrueData.clear();
        m_strSavedData.clear();
        m_strTrueData = "";
        CMD_DATA[CMD_SET_SINGLE_READ][12] = (byte) '0';
        CMD_DATA[CMD_SET_SINGLE_READ][13] = (byte) '2';
        // Buffers are cleared so that the TID response is parsed on its own. m_iMode is set to 2
        // and CMD_READ_TID is queued behind the single-read frame sent now.
        m_iMode = 2;
        putCommand(CMD_READ_TID);
        sendCommand(CMD_SET_SINGLE_READ);
    }

    void setPCFormat() {
        // Only character 13 is set back to '3'; character 12 is left as it is. The single-read
        // frame is then queued, not sent.
        CMD_DATA[CMD_SET_SINGLE_READ][13] = (byte) '3';
        putCommand(CMD_SET_SINGLE_READ);
    }

    void prepareReadUD() {
        gLogger.putt("ScanfobUHF Try to read user's data for EPC: %s\n", m_strTrueData);
        m_iMode = 2;
        CMD_DATA[CMD_SET_SINGLE_READ][12] = (byte) '0';
        CMD_DATA[CMD_SET_SINGLE_READ][13] = (byte) '2';

            // Reads from offset 0 for m_iUserDataSize bytes. Example: a size of 16 gives nBankNum
            // 8, which makeReadUserDataCommand turns into ((8-1)/4+1)*2 = 4.
            m_iDataOffset = 0;
            m_iDataLength = m_iUserDataSize;
                int nBankNum = (m_iDataLength - 1) / 2 + 1;
            gLogger.putt("ScanfobUHF Try to read user's data offset = %s, m_iDataLength =%d, LatestEPC =%s\n", m_iDataOffset, m_iDataLength, m_strLatestPC_EPC);
        makeReadUserDataCommand(m_iDataOffset, nBankNum, m_strLatestPC_EPC);
        m_baTrueData.clear();
        m_strSavedData.clear();
        m_strTrueData = "";
        // The read frame is queued, and single read with "02" is sent first. The data is then
        // collected through the CMD_READ_DATA response handler.
        putCommand(CMD_READ_DATA);
        sendCommand(CMD_SET_SINGLE_READ);
    }
}
