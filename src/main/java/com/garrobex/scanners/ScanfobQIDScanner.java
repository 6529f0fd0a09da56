/*
 * Drives an RFID reader over a byte link by queueing numbered commands, sending each one's stored
 * byte payload and reacting to the replies. Replies are a 10-byte header followed by
 * attribute-value pairs (AVPs), each a 6-byte head plus value: processStandardFrame finds the
 * header, cuts AVPs with getNextAvp, keeps unparsed trailing bytes in m_strSavedData for the next
 * call, and hands each AVP to processAvpAttr. processCommandResponse then sends the next queued
 * command, and once the queue drains after a real command it marks setup done and calls
 * finishMode. startConfig arms a delay timer whose single firing queues firmware, reader-info and
 * power commands, then continuous read or discovery. A second timer can alternate continuous
 * reading with pauses, and an EPC reply can chain into a user-memory read built at runtime.
 */
package com.garrobex.scanners;

import android.os.SystemClock;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import static com.garrobex.scanners.ScannerHandler.gLogger;

public class ScanfobQIDScanner extends RfidScanner {

    /**
     * Text of the last TID, cut from the first 8 value bytes of a data-buffer AVP when TID posting
     * is on.
     */
    String m_strLastTID;
    /**
     * Text of the last EPC AVP; it is the target tag when a user-memory read is built, and it is
     * cleared once a data-buffer reply has been posted.
     */
    String m_strLastEPC;

    /**
     * Command ids index CMD_DATA and are compared against m_iLastCmdSent; 0 is kept free, so
     * m_iLastCmdSent == 0 is the state with no command outstanding.
     */
    protected static final byte CMD_ABORT = 1;
    protected static final byte CMD_SET_READ_CYCLE_0 = 2;
    protected static final byte CMD_SET_TRIGGER_DISCOVERY = 3;
    protected static final byte CMD_SET_CONTINUOUS_MODE = 4;
    protected static final byte CMD_START_INVENTORY = 5;
    /**
     * The CMD_DATA slot for this id is replaced for each tag by processAvpAttr with a payload from
     * generateReadUserMemoryCommand.
     */
    protected static final byte CMD_READ_MEMORY = 6;
    protected static final byte CMD_GET_READER_INFO = 7;
    protected static final byte CMD_GET_FW_REV = 8;
    /**
     * The payload for this id is patched in place by setPower.
     */
    protected static final byte CMD_SET_POWER = 9;
    protected static final byte CMD_SET_BAUDRATE = 10;

    /**
     * Byte pattern getNextAvp searches for to find where to resume after an AVP length it does not
     * trust.
     */
    private static final byte[] START_PACKET_MARKER = {};

    // indexed by command id, entry 0 is unused
    private static final byte[][] CMD_DATA = {
            {},
            {(byte) 0xAB},                                                //CMD_ABORT
            {},                                                           //CMD_SET_READ_CYCLE_0
            {},                                                           //CMD_SET_TRIGGER_DISCOVERY
            {},      //CMD_SET_CONTINUOUS_MODE
            {},     //CMD_START_INVENTORY
            {},                                                  //CMD_READ_MEMORY
            {},                                                                                                                                                                              //CMD_GET_READER_INFO
            {},                                                                                                                                      //CMD_GET_FW_REV
            {},                                   //CMD_SET_POWER
            {}                                                                                           //CMD_SET_BAUDRATE
    };

    /**
     * Message header layout; getBytes writes it out, and getHeader fills the shared m_header from
     * the same layout on the receive side.
     */
    public static class CmdHeader {
        int shFixed;      //2 bytes, 0x80 0x01 fixed value
        int shMessageID;    //2 bytes, Used to correlate responses to requests
        int iVendorID;      //4 bytes,    21336 (0x00005358)
        int shOverallMessageLength; //2 bytes, Total length of the particular reader command, including all AVPs

        /**
         * Writes each field high byte first; for the 2-byte fields only the low 16 bits reach the
         * output.
         */
        byte[] getBytes() {
            ByteArrayBuffer data = new ByteArrayBuffer(1);
            data.append((shFixed >> 8) & 0xff);
            data.append(shFixed & 0xff);
            data.append((shMessageID >> 8) & 0xff);
            data.append(shMessageID & 0xff);
            data.append((iVendorID >> 24) & 0xff);
            data.append((iVendorID >> 16) & 0xff);
            data.append((iVendorID >> 8) & 0xff);
            data.append(iVendorID & 0xff);
            data.append((shOverallMessageLength >> 8) & 0xff);
            data.append(shOverallMessageLength & 0xff);
            return data.toByteArray();
        }
    }

    /**
     * One attribute-value pair: a 6-byte head (reserved, length, attribute) followed by the value
     * bytes.
     */
    public static class CmdAVP {
        int shReserved;     //2 bytes, currently not used, default value = 0
        int shAvpLength;    //2 bytes, Length of this AVP, from the Rsvd field on
        int shAvpAttr;     //2 bytes, Identifies the command, data bank, or status of the command
        ByteArrayBuffer btAvpValue;     //Variable, The particular Reader Command data sent to the connected reader device or received from the connected reader

        /**
         * Emits the 6-byte head big-endian and then the value; shAvpLength is written as stored,
         * not recomputed from the value size.
         */
        byte[] getBytes() {
            ByteArrayBuffer data = new ByteArrayBuffer(1);
            data.append((shReserved >> 8) & 0xff);
            data.append(shReserved & 0xff);
            data.append((shAvpLength >> 8) & 0xff);
            data.append(shAvpLength & 0xff);
            data.append((shAvpAttr >> 8) & 0xff);
            data.append(shAvpAttr & 0xff);
            data.append(btAvpValue.toByteArray(), 0, btAvpValue.length());
            return data.toByteArray();
        }
    }

    /**
     * Set when continuous mode is confirmed by the reader and cleared when an inventory start is
     * confirmed.
     */
    boolean isAfterContiniousMode = false;
    /**
     * True between parsing a header and reaching its declared message length; while set,
     * processStandardFrame skips the header search and waits for the full message.
     */
    boolean m_bHeaderReceived = false;
    /**
     * Last parsed header, shared by getHeader and getNextAvp to know where the current message
     * ends.
     */
    CmdHeader m_header = new CmdHeader();
    /**
     * AVPs of the current parse pass; cleared at the start of each pass and read by
     * processAvpAttr, which looks at the first one to tell read modes apart.
     */
    ArrayList<CmdAVP> m_avps = new ArrayList<CmdAVP>();

    /**
     * Message ID for the next generated user-memory read, incremented after each one is queued.
     */
    int m_iID = 5;

    /**
     * Reader identity filled by parseReaderInfo and shown in the reader-information toast.
     */
    String sModel = "";
    String sSerial = "";
    String sFWRel = "";

    /**
     * Set after the reader-information toast, so later configurations skip the firmware and info
     * queries.
     */
    boolean bShowedReaderInfo = false;
    /**
     * bConfigured turns true when the queue drains after a confirmed command; bConfiguring marks a
     * setup sequence in progress. While both are false, every received frame re-arms the delayed
     * configuration timer.
     */
    boolean bConfigured = false;
    boolean bConfiguring = false;

    ScanfobQIDScanner(String strScannerId, String strRegType, ScannerCallbacks callback, int iHolderId) {
        super(strScannerId, strRegType, callback, iHolderId);
        m_iScannerType = 20;
        // iIntervalTime is static, so this reset applies to every instance, not only this one.
        iIntervalTime = 0;
        bConfiguring = false;
        bConfigured = false;
        gLogger.putt("ScanfobQID scanner object created\n");
    }

    @Override
    public void setPower(int iPower) {
        gLogger.putt("ScanfobQIDScanner.setPower: %d\n", iPower);
        // Clamps the level to 0..17 before it is used as a table index, e.g. 25 becomes 17 and -3
        // becomes 0.
        if (iPower < 0) {
            iPower = 0;
        } else if (iPower > 17) {
            iPower = 17;
        }
        int [] runtime_power = {};

        iPower = runtime_power[iPower];
        // The table value becomes four big-endian bytes, e.g. 300 gives 00 00 01 2C.
        byte[] bytes = ByteBuffer.allocate(4).putInt(iPower).array();
        gLogger.putt("ScanfobQIDScanner.setPower [%02X][%02X][%02X][%02X]\n", bytes[0], bytes[1], bytes[2], bytes[3]);
        // Bytes 24..27 of the stored power command are overwritten; CMD_DATA is static, so the new
        // level is shared by all instances and takes effect the next time CMD_SET_POWER is sent.
        CMD_DATA[CMD_SET_POWER][24] = bytes[0];
        CMD_DATA[CMD_SET_POWER][25] = bytes[1];
        CMD_DATA[CMD_SET_POWER][26] = bytes[2];
        CMD_DATA[CMD_SET_POWER][27] = bytes[3];
    }

    @Override
    protected void sendCommand(int iCmdId) {
        gLogger.putt("ScanfobQIDScanner.sendCommand: %d\n", iCmdId);
        // Base-class bookkeeping runs before the payload goes out; an id outside 0..10 fails on
        // the CMD_DATA lookup.
        super.sendCommand(iCmdId);
        sendData(CMD_DATA[iCmdId]);
    }

    /**
     * Timer and task of the delayed configuration; both are null while it is not armed.
     */
    TimerTask taskDelayConfig = null;
    Timer timerDelayConfig = null;

    private void startDelayedConfigTimer() {
        gLogger.putt("ScanfobQIDScanner.startDelayedConfigTimer\n");
        bConfiguring = true;
        taskDelayConfig = new TimerTask() {
            @Override
            public void run() {
                gLogger.putt("ScanfobQIDScanner.startDelayedConfigTimer.run()\n");
                // The task cancels its own timer on its first run, so despite the 30 s period the
                // configuration starts once, 500 ms after arming.
                stopDelayedConfigTimer();
                delayedStartConfig();
            }
        };
        timerDelayConfig = new Timer();
        // run the task every 30 second, with 500 ms delay before first cycle
        timerDelayConfig.scheduleAtFixedRate(taskDelayConfig, 500, 30000);
        // Zeroing m_iLastCmdSent means a frame arriving before the timer fires makes
        // stopDelayedConfigTimer clear bConfiguring, and processStandardFrame then re-arms the
        // timer, so the 500 ms delay restarts from each such frame.
        m_iLastCmdSent = 0;
    }

    /**
     * Cancels the delay timer; the configuring flag drops only when no command is outstanding, so
     * a sequence still waiting on a reply keeps bConfiguring.
     */
    private void stopDelayedConfigTimer() {
        gLogger.putt("ScanfobQIDScanner.stopDelayedConfigTimer\n");

        if (m_iLastCmdSent == 0) {
            bConfiguring = false;
            gLogger.putt("Configuring process stops\n");
        }

        if (timerDelayConfig != null) {
            timerDelayConfig.cancel();
            timerDelayConfig = null;
        }

        if (taskDelayConfig != null) {
            taskDelayConfig.cancel();
            taskDelayConfig = null;
        }
    }

    private void delayedStartConfig() {
        gLogger.putt("ScanfobQIDScanner.delayedStartConfig\n");
        bConfiguring = true;
        // Anything still queued is dropped, so the setup sequence starts from an empty queue.
        m_lstCommands.clear();
        // Firmware and reader-info queries are queued only until the reader-information toast has
        // been shown once.
        if (!bShowedReaderInfo) {
            putCommand(CMD_GET_FW_REV);
            putCommand(CMD_GET_READER_INFO);
        }
        putCommand(CMD_SET_POWER);

        // Ends in continuous reading or trigger discovery; each of these queues its commands and
        // sends the first one returned by getNextCommand, and the remaining commands follow as
        // replies arrive.
        if (m_bConstantRead) {
            gLogger.putt("m_bConstantRead = true\n");
            StartConstantRead();
        }
        else {
            gLogger.putt("m_bConstantRead = false\n");
            if (isAfterContiniousMode)
                Discovery();
            else
                Discovery();
        }
    }

    /**
     * Setup entry point: three retries, configured flag cleared, base setup, then a fresh delay
     * timer. The abort payload goes out directly through sendData, bypassing the queue and
     * sendCommand, before the delayed sequence runs.
     */
    public void startConfig() {
        gLogger.putt("ScanfobQIDScanner.startConfig\n");
        m_iCmdRetry = 3;
        bConfigured = false;
        super.startConfig();

        stopDelayedConfigTimer();
        startDelayedConfigTimer();
        sendData(CMD_DATA[CMD_ABORT]);
    }

    /**
     * True switches to continuous reading; false queues an abort and then re-arms trigger
     * discovery.
     */
    public void setCMode(boolean bContRead) {
        gLogger.putt("ScanfobQIDScanner.setCMode: %B\n", bContRead);
        if (bContRead) {
            StartConstantRead();
        }
        else {
            StopConstantRead();
            Discovery();
        }
    }

    /**
     * A single inventory: read cycle and start inventory are queued and the first queued command
     * is sent; the rest are sent from processCommandResponse as each reply is confirmed.
     */
    public void doScan() {
        gLogger.putt("ScanfobQIDScanner.doScan\n");
        putCommand(CMD_SET_READ_CYCLE_0);
        putCommand(CMD_START_INVENTORY);
        sendCommand(getNextCommand());
    }

    /**
     * Same queue-and-send pattern as doScan, ending in continuous mode; its confirmation sets
     * isAfterContiniousMode.
     */
    void StartConstantRead() {
        gLogger.putt("ScanfobQIDScanner.StartConstantRead\n");
        putCommand(CMD_SET_READ_CYCLE_0);
        putCommand(CMD_SET_CONTINUOUS_MODE);
        sendCommand(getNextCommand());
    }

    /**
     * Queues an abort and sends the next command returned by getNextCommand.
     */
    void StopConstantRead() {
        gLogger.putt("ScanfobQIDScanner.StopConstantRead\n");
        putCommand(CMD_ABORT);
        sendCommand(getNextCommand());
    }

    /**
     * Queues a read cycle and trigger discovery, then sends the next queued command.
     */
    public void Discovery() {
        gLogger.putt("ScanfobQIDScanner.Discovery\n");
        putCommand(CMD_SET_READ_CYCLE_0);
        putCommand(CMD_SET_TRIGGER_DISCOVERY);
        sendCommand(getNextCommand());
    }

    @Override
    protected void noResponse() {
        gLogger.putt("ScanfobQIDScanner.noResponse\n");
        m_iMode = 3;

        // A silent abort is treated as done: its response timer is stopped and the queue moves on,
        // and a negative getNextCommand result ends configuring. Any other command falls back to
        // the base retry handling.
        if (m_iLastCmdSent == CMD_ABORT) {
            gLogger.putt("no response for abort command, skip it\n");
            stopResponseTimer();
            int iNextCmd = getNextCommand();
            if (iNextCmd > -1) {
                bConfiguring = true;
                sendCommand(iNextCmd);
            }
            else {
                gLogger.putt("no more command in queue\n");
                gLogger.putt("Configuring process stops\n");
                bConfiguring = false;
            }
        }
        else
            super.noResponse();
    }

    /**
     * Checks one received frame against the last command sent; the base handler runs only when the
     * frame yields a true AVP result.
     */
    @Override
    protected boolean processCommandResponse(ByteArrayBuffer data) {

        boolean bRes = false;
        boolean bKnownCmd = true;
        int iNextCmd;

        // The accumulated m_strSavedData is parsed here, not the data argument.
        bRes = processStandardFrame(m_strSavedData);
        if (bRes)
            super.processCommandResponse(data);

        gLogger.putt("ScanfobQIDScanner.processCommandResponse lastCmdSent = %d\n", m_iLastCmdSent);

        // Each known command resets the retry count to 3 on a successful frame; only
        // CMD_SET_CONTINUOUS_MODE and CMD_START_INVENTORY also change mode state.
        switch (m_iLastCmdSent) {

            case CMD_ABORT:
                gLogger.putt("ScanfobQIDScanner.processCommandResponse CMD_ABORT\n");
                if (bRes) {
                    gLogger.putt("ScanfobQIDScanner.processCommandResponse CMD_ABORT true\n");
                    m_iCmdRetry = 3;
                }

                break;
            case CMD_SET_READ_CYCLE_0:
                gLogger.putt("ScanfobQIDScanner.processCommandResponse CMD_SET_READ_CYCLE_0\n");
                if (bRes) {
                    gLogger.putt("ScanfobQIDScanner.processCommandResponse CMD_SET_READ_CYCLE_0 true\n");
                    m_iCmdRetry = 3;
                }

                break;
            case CMD_SET_CONTINUOUS_MODE:
                gLogger.putt("ScanfobQIDScanner.processCommandResponse CMD_SET_CONTINUOUS_MODE\n");

                if (bRes) {
                    gLogger.putt("ScanfobQIDScanner.processCommandResponse CMD_SET_CONTINUOUS_MODE true\n");
                    isAfterContiniousMode = true;
                    m_iCmdRetry = 3;
                }

                break;

            case CMD_START_INVENTORY:
                gLogger.putt("ScanfobQIDScanner.processCommandResponse CMD_START_INVENTORY\n");
                if (bRes){
                    gLogger.putt("ScanfobQIDScanner.processCommandResponse CMD_START_INVENTORY true\n");
                    isAfterContiniousMode = false;
                    m_iCmdRetry = 3;
                }

                break;
            case CMD_SET_TRIGGER_DISCOVERY:
                gLogger.putt("ScanfobQIDScanner.processCommandResponse CMD_SET_TRIGGER_DISCOVERY\n");

                if (bRes){
                    gLogger.putt("ScanfobQIDScanner.processCommandResponse CMD_SET_TRIGGER_DISCOVERY true\n");
                    m_iCmdRetry = 3;
                }

                break;
            case CMD_READ_MEMORY:
                gLogger.putt("ScanfobQIDScanner.processCommandResponse CMD_READ_MEMORY\n");

                if (bRes){
                    gLogger.putt("ScanfobQIDScanner.processCommandResponse CMD_READ_MEMORY true\n");
                    m_iCmdRetry = 3;
                }

                break;
            case CMD_GET_READER_INFO:
                gLogger.putt("ScanfobQIDScanner.processCommandResponse CMD_GET_INFO\n");
                if (bRes){
                    gLogger.putt("ScanfobQIDScanner.processCommandResponse CMD_GET_INFO true\n");
                    m_iCmdRetry = 3;
                }
                break;
            case CMD_GET_FW_REV:
                gLogger.putt("ScanfobQIDScanner.processCommandResponse CMD_GET_FW_REV\n");
                if (bRes) {
                    gLogger.putt("ScanfobQIDScanner.processCommandResponse CMD_GET_FW_REV true\n");
                    m_iCmdRetry = 3;
                }

                break;
            case CMD_SET_POWER:
                gLogger.putt("ScanfobQIDScanner.processCommandResponse CMD_SET_POWER\n");
                if (bRes) {
                    gLogger.putt("ScanfobQIDScanner.processCommandResponse CMD_SET_POWER true\n");
                    m_iCmdRetry = 3;
                }

                break;
            case CMD_SET_BAUDRATE:
                gLogger.putt("ScanfobQIDScanner.processCommandResponse CMD_SET_BAUDRATE\n");
                if (bRes) {
                    gLogger.putt("ScanfobQIDScanner.processCommandResponse CMD_SET_BAUDRATE true\n");
                    m_iCmdRetry = 3;
                }

                break;
            // An unrecognised last command, including 0, leaves bKnownCmd false, so nothing more
            // is sent.
            default:
                bKnownCmd = false;
                break;
        }
        // Chains the queue: each confirmed reply sends the next queued command.
        if (bRes && bKnownCmd) {
            gLogger.putt("ScanfobQIDScanner.processCommandResponse bRes=true\n");
            iNextCmd = getNextCommand();
            if (iNextCmd > -1) {
                gLogger.putt("ScanfobQIDScanner.processCommandResponse iNextCmd>-1\n");
                sendCommand(iNextCmd);
            }
            else {
                gLogger.putt("ScanfobQIDScanner.processCommandResponse finishMode\n");
                // Setup counts as done only when the drained command was a real one other than
                // abort; m_iLastCmdSent is zeroed, so a later stray frame reaches the default case
                // and does not finish the mode again.
                if (m_iLastCmdSent != CMD_ABORT && m_iLastCmdSent > 0) {
                    gLogger.putt("Configuring process stops. Setup done\n");
                    bConfiguring = false;
                    bConfigured = true;
                    m_iLastCmdSent = 0;
                    finishMode();
                }
            }
        }
        return bRes;
    }

    /**
     * Packet parsing uses the same frame routine as command responses.
     */
    protected boolean parsePacket(ByteArrayBuffer data) {
        gLogger.putt("ScanfobQIDScanner.parsePacket\n");
        return processStandardFrame(data);
    }

    /**
     * Parses one buffered frame into AVPs and returns true if any AVP handler reports a command
     * reply; incomplete data is kept for the next call.
     */
    public boolean processStandardFrame(ByteArrayBuffer data) {
        gLogger.putt("processStandardFrame data length: %d\n", data.length());

        gLogger.putHex(data.toByteArray());

        // ISO-8859-1 maps each byte to one char, so strCmd.length() is the byte count of data as
        // passed in; it is not updated if data is swapped below.
        String strCmd = new String(data.toByteArray(), StandardCharsets.ISO_8859_1);
        boolean retValue = false;

        // Each frame re-arms the delayed configuration while the reader is neither configured nor
        // being configured, so an idle unconfigured reader is set up about 500 ms after its last
        // frame.
        stopDelayedConfigTimer();
        gLogger.putt("Configured: %B, configuring: %B\n", bConfigured, bConfiguring);
        if (!bConfigured && !bConfiguring)
            startDelayedConfigTimer();

        // Frames under 8 bytes are left as they are and give false.
        if (strCmd.length() >= 8) {
            byte[] btData = data.toByteArray().clone();
            int avpPos;

            // A leading 0xFF byte is dropped by rebuilding m_strSavedData without it and parsing
            // that buffer instead.
            if (((short) btData[0]) == (byte) 0xFF) {
                gLogger.putt("found 0xFF at the begin, erase\n");
                m_strSavedData.clear();
                m_strSavedData.append(btData, 1, btData.length-1);
                data = m_strSavedData;
            }

            int iStartPacketOffset = 0;
            // The header is searched only when none is pending; if none is found, parsing starts
            // at offset 0 as a plain run of AVPs.
            if (!m_bHeaderReceived) {
                iStartPacketOffset = findHeaderOffset(data);
                if (iStartPacketOffset != -1) {
                    iStartPacketOffset = getHeader(data, iStartPacketOffset);
                } else {
                    gLogger.putt("Header not found\n");
                    iStartPacketOffset = 0;
                }
            }

            if (strCmd.length() > iStartPacketOffset) {
                m_avps.clear();

                // With a pending header and a known length, AVP parsing waits until that many
                // bytes have arrived; e.g. a 40-byte message with 30 bytes buffered returns false
                // and keeps the bytes.
                if (!m_bHeaderReceived || iStartPacketOffset <= 0 || m_header.shOverallMessageLength <= 0
                        || strCmd.length() >= m_header.shOverallMessageLength) {
                    gLogger.putt("try to detect AVPs for packet:\n");
                    gLogger.putHex(data.toByteArray());

                    // getNextAvp returns the next offset, or 0 to stop; avpPos ends at the offset
                    // of the last attempt, which is where the unparsed bytes begin.
                    do {
                        avpPos = iStartPacketOffset;
                        iStartPacketOffset = getNextAvp(data, iStartPacketOffset);
                    } while (iStartPacketOffset > 0);

                    // Bytes from avpPos on are kept for the next call, e.g. a 50-byte buffer that
                    // stopped at 42 keeps 8 bytes; otherwise the buffer is emptied. This trims
                    // m_strSavedData even when data was a different buffer.
                    if (m_strSavedData.length() > avpPos) {
                        byte[] tmp = m_strSavedData.toByteArray();
                        m_strSavedData.clear();
                        m_strSavedData.append(tmp, avpPos, tmp.length-avpPos);
                        gLogger.putt("rest of data after frame processing: %d\n", m_strSavedData.length());
                    } else
                        m_strSavedData.clear();

                    if (m_avps.size() > 0) {
                        gLogger.putt("clear old stored EPC value\n");
                        for(CmdAVP avp: m_avps) {
                            retValue |= processAvpAttr(avp);
                        }
                    }
                }
            }
        }

        return retValue;
    }

    /**
     * Slides over the buffer for bytes 00 01 at i and 00 00 53 58 at i+4..i+7, the last two being
     * the 0x5358 vendor ID that generateHeader writes; message-ID and length bytes are not
     * checked. Stopping 9 short of the end guarantees 10 bytes after any match.
     */
    int findHeaderOffset(ByteArrayBuffer data) {
        gLogger.putt("findHeaderOffset\n");

        if (data.length() >= 10) {
            for (int i = 0; i < data.length()-9; ++i) {
                if ((data.byteAt(i) == 0) &&
                        (data.byteAt(i+1) == 1) &&
                        (data.byteAt(i+4) == 0) &&
                        (data.byteAt(i+5) == 0) &&
                        (data.byteAt(i+6) == 83) &&
                        (data.byteAt(i+7) == 88)) {
                    gLogger.putt("header found at position: %d\n", i);
                    return i;
                }
            }
        }
        gLogger.putt("header NOT found\n");
        return -1;
    }

    /**
     * Reads 10 bytes from iStartPos into m_header and returns the offset just past them, e.g. a
     * header at 4 returns 14. It returns 0, leaving m_bHeaderReceived unchanged, when the buffer
     * is under 10 bytes or the fixed field is not 1.
     */
    int getHeader(ByteArrayBuffer data, int iStartPos) {
        int ind, val[];

        gLogger.putt("getHeader\n");
        if (data.length() < 10)
            return 0;

        val = new int[10];
        for (ind = 0; ind < 10; ++ind) {
            // Each byte is masked to 0..255 before the fields are combined.
            val[ind] = ((short) data.byteAt(ind+iStartPos)) & 0xff;
        }

        m_header.shFixed = (short)(val[0]<<8);
        m_header.shFixed += val[1];

        if (m_header.shFixed != 1)
            return 0;

        m_header.shMessageID = (short)(val[2]<<8);
        m_header.shMessageID += val[3];

        m_header.iVendorID = (short)(val[4]<<24);
        m_header.iVendorID += val[5]<<16;
        m_header.iVendorID += val[6]<<8;
        m_header.iVendorID += val[7];

        m_header.shOverallMessageLength = (short)(val[8]<<8);
        m_header.shOverallMessageLength += val[9];

        gLogger.putt("message ID: %02X\n", m_header.shMessageID);
        gLogger.putt("vendor ID: %04X\n", m_header.iVendorID);
        gLogger.putt("message length: %d\n", m_header.shOverallMessageLength);

        m_bHeaderReceived = true;
        return iStartPos + 10;
    }

    /**
     * Cuts one AVP starting at iStartPos into m_avps and returns the offset after it; 0 means
     * stop, either at the declared message end or because the bytes are not all there yet.
     */
    int getNextAvp(ByteArrayBuffer data, int iStartPos) {
        gLogger.putt("getNextAvp at offset: %d\n", iStartPos);
        CmdAVP avp;
        int ind, val[];

        // Reaching exactly the declared message length ends the message and clears the
        // pending-header flag, so the next frame searches for a new header.
        if (iStartPos == m_header.shOverallMessageLength  && m_header.shOverallMessageLength > 0 && m_bHeaderReceived) {
            gLogger.putt("We reached and of data, no more AVPs, exit\n");
            m_bHeaderReceived = false;
            return 0;
        }

        if (data.length() < 6 + iStartPos) {
            gLogger.putt("buffer is too small: %d bytes but offset is %d\n", data.length(), 6 + iStartPos);
            return 0;
        }

        val = new int[6];
        for (ind = 0; ind < 6; ++ind) {
            val[ind] = ((short) data.byteAt(ind+iStartPos)) & 0xff;
        }

        avp = new CmdAVP();
        avp.shReserved = val[0]<<8;
        avp.shReserved += val[1];

        // A reserved value of 1 is read as another header inside the buffer; its 10 bytes are
        // skipped and it counts as a pending header.
        if (avp.shReserved == 1) {
            if (data.length() >= 9+iStartPos) {
                gLogger.putt("header found, skip it\n");
                m_bHeaderReceived = true;
                return iStartPos+10;
            } else {
                gLogger.putt("header flag detected, but not full data received. interrupt processing\n");
                return 0;
            }
        }

        avp.shAvpLength = val[2]<<8;
        avp.shAvpLength += val[3];
        avp.shAvpAttr = val[4]<<8;
        avp.shAvpAttr += val[5];

        gLogger.putt("expected AVP length: %d\n", avp.shAvpLength);

        // Zero-length recovery: the first non-zero byte at least 3 bytes past the start is placed
        // at offset 3 of the next AVP head, the low byte of its length; e.g. start 20 with that
        // byte at 25 resumes at 22. Closer non-zero bytes are only logged while the scan goes on,
        // and with no match the checks below decide.
        if (avp.shAvpLength == 0) {
            gLogger.putt("ALARM!!! ZERO AVP size detected!!!\n");
            gLogger.putt("Lets fix zero AVP issue\n");

            for (int i = iStartPos; i < data.length(); ++i) {
                if (data.byteAt(i) != 0) {
                    gLogger.putt("Found non-Zero byte at position %d: [%02X]\n", i, data.byteAt(i) & 0xff);
                    if (i-iStartPos >= 3) {
                        gLogger.putt("Seems zero-AVP issue fixed. Lets wait for next AVP at: %d\n", i-3);
                        return (i-3);
                    }
                    else {
                        gLogger.putt("ALARM!!! non-Zero byte found at position: %d\n", i);
                        gLogger.putt("!!!UNEXPECTED reader behaviour!!!\n");
                        gLogger.putt("Application is going to crash :(\n");
                    }
                }
            }
        }

        avp.btAvpValue = new ByteArrayBuffer(0);
        // Lengths outside 8..32 are not trusted: parsing resumes at the next START_PACKET_MARKER
        // match from iStartPos if there is one; otherwise the pending header is dropped and the
        // checks below decide.
        if (avp.shAvpLength > 32 || avp.shAvpLength < 8) {
            gLogger.putt("ALARM!!!. something is going wrong!!!, AVP expected length has strange value %d!!!\n", avp.shAvpLength );
            int iPos = getMarkerOffset(data, START_PACKET_MARKER, iStartPos);
            if (iPos >= 0) {
                gLogger.putt("FIXED!!!. We found control marker offset: %d\n", iPos);
                return iPos;
            }
            gLogger.putt("NOT FIXED!!!. can't find marker offset\n");
            m_bHeaderReceived = false;
        }

        // An AVP that is not fully buffered, or is shorter than its own 6-byte head, stops the
        // pass so its bytes stay for the next frame.
        if ((avp.shAvpLength + iStartPos > data.length()) || (data.length() < 6+iStartPos) || (avp.shAvpLength < 6)) {
            gLogger.putt("buffer has rest of only: %d bytes\n", data.length() - iStartPos);
            gLogger.putt("not full AVP received, expected %d bytes\n", avp.shAvpLength);
            return 0;
        }
        // The value is the AVP minus its 6-byte head; e.g. length 12 at offset 10 copies bytes
        // 16..21 and returns 22.
        avp.btAvpValue.append(data.toByteArray(), iStartPos+6, avp.shAvpLength - 6);

        m_avps.add(avp);

        return iStartPos + avp.shAvpLength;
    }

    /**
     * Only logs when the first value byte matches 0x96.
     */
    void processAvpCmd(CmdAVP avp) {
        switch(avp.btAvpValue.byteAt(0)) {
            case 0x96:
                gLogger.putt("command ReadTagData_EPC_C1G2\n");
                break;
        }
    }

    /**
     * Handles one AVP by attribute number; true marks a command reply that lets
     * processCommandResponse move the queue on, while false marks data that does not do so by
     * itself.
     */
    boolean processAvpAttr(CmdAVP avp) {
        gLogger.putt("process AVP attr: %02X (L value= %d)\n", avp.shAvpAttr, avp.btAvpValue.length());
        gLogger.putt("AVP values: %s\n", getHEX(avp.btAvpValue.toByteArray()));

        int attr;
        String strAscii = "";

        switch(avp.shAvpAttr) {
            case 1:     //command
                // The first two value bytes form a big-endian command code; only 0x0013 returns
                // true here.
                attr = avp.btAvpValue.byteAt(0)<<8 | avp.btAvpValue.byteAt(1) & 0xff;
                gLogger.putt("command name: %02X\n", attr);
                if (attr == (byte)0x0013) {
                    gLogger.putt("have response for inventory command\n");
                    return true;
                }
                break;
            case 2:     //response code
                // getShort reads the first two bytes big-endian and throws
                // BufferUnderflowException if fewer are present; any result code counts as a
                // reply.
                attr = ByteBuffer.wrap(avp.btAvpValue.toByteArray()).getShort();
                gLogger.putt("ResultCode = %d\n", attr);
                return true;
            case 17:    //EPC
                // An EPC ends the wait for a response.
                stopResponseTimer();
                m_strLastEPC = getAscii(avp.btAvpValue.toByteArray(), -1);
                gLogger.putt("Got EPC value: %s\n", m_strLastEPC);

                // With user-data posting on, a read-memory command for this EPC is queued unless
                // the last command was an abort, and an abort is sent at once; the read goes out
                // when the abort's reply or silence moves the queue on.
                if (m_bUserDataPost) {

                    if (m_iLastCmdSent != CMD_ABORT) {
                        gLogger.putt("Try to read user data\n");

                        // The static CMD_DATA slot is replaced, so this payload is shared by every
                        // instance until the next EPC replaces it.
                        CMD_DATA[CMD_READ_MEMORY] = generateReadUserMemoryCommand(m_iID, 0,
                                m_iUserDataSize, m_strLastEPC);
                        putCommand(CMD_READ_MEMORY);
                        ++m_iID;
                    }

                    sendCommand(CMD_ABORT );
                }

                String strTmp = "";
                if (m_bEpcPost)
                    strTmp += formatEPC_TID_CSNData(m_strLastEPC, m_strEpcPostingFormat, scan_params.byteOrderPost);

                // The EPC alone is posted only when neither TID nor user data is wanted; otherwise
                // posting waits for the data-buffer AVP. Both paths return true.
                if (!m_bTidPost && !m_bUserDataPost) {
                    postData(strTmp);
                    return true;
                }
                return true;

            // Data-buffer reply: builds one comma-separated line from EPC, TID and user data, each
            // included only when its posting flag is set.
            case 77:    //data buffer
                gLogger.putt("Received user data\n");

                strTmp = "";

                if (m_bEpcPost)
                    strTmp += formatEPC_TID_CSNData(m_strLastEPC, m_strEpcPostingFormat, scan_params.byteOrderPost);

                // The TID is the first 8 value bytes, taken unless the first AVP of this pass has
                // attribute 150.
                if (m_bTidPost &&  (m_avps.get(0).shAvpAttr != 150)) { // INVENTORY mode, tid is included together with EPC
                    m_strLastTID = getAscii(avp.btAvpValue.toByteArray(), 8);
                    if (strTmp.length() > 0) strTmp +=",";
                    strTmp += formatEPC_TID_CSNData(m_strLastTID, m_strTidPostingFormat, scan_params.byteOrderPost);
                }

                // Without user data the line is posted now and false is returned.
                if (!m_bUserDataPost) {
                    postData(strTmp);
                    m_strLastEPC = "";
                    return false;
                }

                if (m_bUserDataPost) {
                    gLogger.putt("need to newPACS user data\n");

                    strAscii = getAscii(avp.btAvpValue.toByteArray(), avp.btAvpValue.length());
                    gLogger.putt("tag ID: %s\n", strTmp);
                    gLogger.putt("user data: %s\n", strAscii);

                    if (strTmp.length() > 0) strTmp +=",";
                    strTmp += formatUserData(strAscii, m_strUserDataPostingFormat);

                    postData(strTmp);

                    m_strLastEPC = "";

                    // After posting the user data, base setup runs again and continuous reading
                    // restarts.
                    super.startConfig();
                    StartConstantRead();

                    return false;
                }

                break;
            case 82: //PowerGet
                // getInt needs at least four value bytes.
                attr = ByteBuffer.wrap(avp.btAvpValue.buffer()).getInt();
                gLogger.putt("ScanfobQIDScanner.processAvp.PowerGet: %d\n", attr);
                return false;
            case 92:    //FW_Rev
                parseReaderInfo(avp.shAvpAttr, avp.btAvpValue.buffer());
                gLogger.putt("FW release: %s\n", sFWRel);

                return false;
            case 118:   //ReaderInformation
                parseReaderInfo(avp.shAvpAttr, avp.btAvpValue.buffer());
                showToast(String.format("Reader Information:\nModel: %s\nSerial: %s\nFW Rel: %s", sModel, sSerial, sFWRel));
                bShowedReaderInfo = true;
                return false;
            case 122: //RSSIGet
                // RSSI is kept as an unsigned 16-bit value and logged both as unsigned hex and
                // signed decimal.
                int val = ByteBuffer.wrap(avp.btAvpValue.buffer()).getShort() & 0xffff;
                gLogger.putt("ScanfobQIDScanner.processAvp.RSSI: %02X(%d)\n", val, (short) val);
                return false;
        }
        return false;
    }

    protected String getHEX(byte bt[]) {
        String strValue = "";
        for(int i = 0; i < bt.length; ++i) {
            strValue += String.format("", bt[i]);
        }

        return strValue;
    }

    /**
     * An iCount of -1 or one past the array end means the whole array.
     */
    protected String getAscii(byte bt[], int iCount) {
        if (iCount == -1 || (iCount > bt.length))
            iCount = bt.length;

        String strAscii = "";
        for(int i = 0; i < iCount; ++i) {
            strAscii += String.format("", ((short) bt[i]) & 0xff);
        }
        return strAscii;
    }

    /**
     * Decodes the value as UTF-8 and splits it on single spaces; empty or null input leaves the
     * stored fields unchanged.
     */
    private void parseReaderInfo(int iVal, byte[] btData) {
        if (btData == null || btData.length <= 0) return;

        String[] strAr = {};
        String strData = "";

        try {strData = new String(btData, "UTF-8");}
        catch (UnsupportedEncodingException e) {e.printStackTrace();}

        if (strData != null && strData.length() > 0)
            strAr = strData.split(" ");

        // Firmware replies keep the first token; reader-info replies keep the first token as model
        // and the second as serial, and a missing token leaves that field unchanged.
        switch (iVal) {
            case 92: //FW Ver
                if (strAr.length > 0 && strAr[0] != null)
                    sFWRel = strAr[0];
                break;
            case 118: //Reader Info
                if (strAr.length > 0 && strAr[0] != null)
                    sModel = strAr[0].substring(0);
                if (strAr.length > 1 && strAr[1] != null)
                    sSerial = strAr[1].substring(0);
                break;
        }
    }

    /**
     * The setting is in tenths of a second: 4 gives 400 ms.
     */
    public void setScanningTime(int iMC) {
        gLogger.putt("ScanfobQIDScanner.setScanningTime: %d\n", iMC);
        iScanningTime = iMC * 100;
    }

    public void setIntervalTime(int iMC) {
        gLogger.putt("ScanfobQIDScanner.setIntervalTime: %d\n", iMC);
        iIntervalTime = iMC * 100;
    }

    final int TYPE_SCANNING = 0;
    final int TYPE_WAITING = 1;

    /**
     * Static, so the timings are shared by every instance; both default to 400 ms.
     */
    static int iScanningTime = 400;
    static int iIntervalTime = 400;
    /**
     * -1 until the scanning timer is first started.
     */
    int iCurrentType = -1;

    TimerTask taskScanning = null;
    Timer timerScanning = null;

    /**
     * Alternates reading and pausing: a tick in the scanning phase restarts the timer in the
     * waiting phase with period iIntervalTime, stopping continuous read; the next tick, 200 ms
     * later, restarts reading on that same timer, whose next tick pauses again. With iIntervalTime
     * 400, reading runs about 400 ms and pauses about 200 ms. Timer needs a positive period, so
     * iMilliseconds must be above zero.
     */
    protected void startScanningTimer(int iType, int iMilliseconds) {
        gLogger.putt("ScanfobQIDScanner.startScanningTimer.Type:%d  Period:%d\n", iType, iMilliseconds);
        // The running timer is cancelled first, also when this is called from that timer's own
        // task.
        stopScanningTimer();
        taskScanning = new TimerTask() {
            @Override
            public void run() {
                gLogger.putt("ScanfobQIDScanner.startScanningTimer.run() iCurrentType=%d\n", iCurrentType);
                switch (iCurrentType) {
                    case TYPE_SCANNING:
                        startScanningTimer(TYPE_WAITING, iIntervalTime);
                        break;
                    case TYPE_WAITING:
                        startScanning();
                        break;
                }
            }
        };

        iCurrentType = iType;
        switch (iType) {
            case TYPE_SCANNING:
                break;
            case TYPE_WAITING:
                StopConstantRead();
                break;
        }
        // Each restart creates a new Timer with its own background thread.
        timerScanning = new Timer();
        // run the task every iMilliseconds, with 200 ms delay before first cycle
        timerScanning.scheduleAtFixedRate(taskScanning, 200, iMilliseconds);
    }

    /**
     * Changes the phase and starts reading but keeps the current timer, whose next tick switches
     * back to waiting.
     */
    void startScanning() {
        gLogger.putt("ScanfobQIDScanner.startScanning\n");
        iCurrentType = TYPE_SCANNING;
        StartConstantRead();
    }

    protected void stopScanningTimer() {
        if (taskScanning != null) {
            gLogger.putt("ScanfobQIDScanner.stopScanningTimer\n");
            taskScanning.cancel();
            taskScanning = null;
        }

        if (timerScanning != null) {
            timerScanning.cancel();
            timerScanning = null;
        }
    }

    @Override
    public void stopScanner() {
        gLogger.putt("ScanfobQIDScanner.stopScanner\n");
        // Continuous reading is aborted before the base class stops the scanner.
        StopConstantRead();
        super.stopScanner();
    }

    @Override
    public void notifyConnection(int iStatus) {
        gLogger.putt("ScanfobQIDScanner.notifyConnection. Status: %d\n", iStatus);
        // Only logs; status values 4 and 0 add one extra log line.
        if (iStatus == 4 || iStatus == 0)
            gLogger.putt("ScanfobQIDScanner.notifyConnection\n");
    }

    /**
     * Returns the first index at or after iStartPos where the whole marker matches, or -1 when
     * either array is empty, the marker is longer than the buffer, or nothing matches; e.g. marker
     * AA BB in 00 AA BB from 0 gives 1.
     */
    public static int getMarkerOffset(ByteArrayBuffer btBuffer, byte[] marker, int iStartPos) {
        byte[] btTmp = btBuffer.toByteArray();
        boolean fullMath;
        int iStartOffset = -1;

        gLogger.putt("ScanfobQIDScanner.getMarkerOffset. source buffer length=%d, marker length=%d\n", btTmp.length, marker.length);

        if (btTmp.length == 0 || marker.length == 0) {
            return -1;
        }

        if (marker.length > btTmp.length) {
            return -1;
        }

        for (int i = iStartPos; i < btTmp.length; ++i)
        {
            if (btTmp[i] == marker[0]) {
                fullMath = true;
                for (int j = 0; j < marker.length; ++j) {
                    // A match running past the buffer end is rejected.
                    if (btTmp.length <= i+j || marker[j] != btTmp[i+j]) {
                        fullMath = false;
                        break;
                    }
                }

                if (fullMath) {
                    iStartOffset = i;
                    break;
                }
            }
        }


        return iStartOffset;
    }

    @Override
    public void releaseResource() {
        gLogger.putt("ScanfobQIDScanner.releaseResource\n");
        // Base resources are released before the delayed configuration timer is cancelled.
        super.releaseResource();

        stopDelayedConfigTimer();
    }

    @Override
    public void startDisconnect() {
        gLogger.putt("ScanfobQIDScanner.startDisconnect\n");
        // The abort is sent directly and the calling thread then blocks for 100 ms.
        sendCommand(CMD_ABORT);
        SystemClock.sleep(100);
    }

    /**
     * Header with the fixed 0x8001 and vendor 0x5358 fields; length is the starting total that
     * callers grow.
     */
    public static CmdHeader generateHeader(int messageid, int length) {
        CmdHeader h = new CmdHeader();
        h.shFixed = 0x8001;
        h.shMessageID = messageid;
        h.iVendorID = 0x5358;
        h.shOverallMessageLength = length;
        return h;
    }

    /**
     * Copies the value bytes into a new buffer; avplength is stored as given, so callers count the
     * 6-byte head themselves, as the EPC AVP does with 6 plus its byte count.
     */
    public static CmdAVP generateAvp(int avplength, int attr, byte[] value) {
        CmdAVP avp = new CmdAVP();
        avp.shReserved = 0;
        avp.shAvpLength = avplength;
        avp.shAvpAttr = attr;
        avp.btAvpValue = new ByteArrayBuffer(value.length);
        avp.btAvpValue.append(value, 0, value.length);
        return avp;
    }

    public static byte[] generateReadUserMemoryCommand(int messageid, int startaddr, int userdatawordlen, String epc) {
        gLogger.putt("generateReadUserMemoryCommand: %s, %d, %d\n", epc, startaddr, userdatawordlen);

        // The EPC text is converted to bytes, and the EPC AVP length is derived from their count.
        byte[] btEpc = asciiToHex(epc);

        // The header length starts at its own 10 bytes; the loop below adds each declared AVP
        // length.
        CmdHeader header = generateHeader(messageid, 10);
        CmdAVP[] avps = {
                generateAvp(8, 1, new byte[]{}), //command ReadTagData_EPC_C1G2 0x96
                generateAvp(15, 0xfb, new byte[]{}),
                generateAvp(8, 0xf, new byte[]{}),
                generateAvp(6+btEpc.length, 0x11, btEpc),
                generateAvp(8, 0x71, new byte[]{}),
                generateAvp(8, 0x4e, new byte[]{}),
                generateAvp(8, 0x50, new byte[]{}),
        };

        // recalculate header length
        for(CmdAVP avp: avps) {
            // Sums declared lengths, not actual value sizes: 10 + 8+15+8+(6+n)+8+8+8 gives 71+n
            // for an n-byte EPC, e.g. 83 for 12 bytes.
            header.shOverallMessageLength += avp.shAvpLength;
        }

        byte[] data = generateCommandFromAVPs(header, avps);
        return data;
    }

    /**
     * Concatenates the header bytes and then each AVP's bytes in array order.
     */
    public static byte[] generateCommandFromAVPs(CmdHeader h, CmdAVP[] avps)
    {
        ByteArrayBuffer data = new ByteArrayBuffer(1);
        byte[] d;

        d = h.getBytes();
        data.append(d, 0, d.length);
        for(CmdAVP avp: avps)
        {
            d = avp.getBytes();
            data.append(d, 0, d.length);
        }
        return data.toByteArray();
    }
}
