package com.zallalio.barcode;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

/**
 * Single instance that forwards every call to the binder service registered as "bcr". Failures
 * become return codes instead of exceptions: 0 is success, -1 a communication error, -3 an invalid
 * parameter, and -4 means the configuration could not be stored. Settings live in a BCRConfig held
 * by the service. Each setter reads that config, changes one field and writes the whole object
 * back.
 */
public class BCRManager {
    private final static String TAG = "BCRManager";

    private static final BCRManager sInstance = new BCRManager();
    protected static IBarcodeReader sbcr = null;
    protected static Context sContext;
    /**
     * Shared by every caller of this class. While it is false, the single-setting methods still
     * send their command to the module but skip writing the stored configuration, and most of them
     * also skip the "Z2" command. BCRSetDefault and BCRRestoreSettings set it to false while they
     * replay a whole configuration step by step. They then set it back to true and store the
     * complete configuration once at the end.
     */
    private static boolean saveConfig = true;

    public static BCRManager getDefault() {
        return sInstance;
    }

    private BCRManager() {

    }

    /**
     * The service is looked up on every call and never cached. When no service is registered the
     * lookup yields null, and the callers below catch the resulting NullPointerException to return
     * their error value.
     */
    private IBarcodeReader getIBarcodeReader() {
        return IBarcodeReader.Stub.asInterface(ServiceManager.getService("bcr"));
    }

    /**
     * Enable scan function
     * 
     * @return Enable scan function successful or not
     */
    public int BCREnable() {
        int state = -1;
        try {
            // A null service shows up as a NullPointerException; both it and a remote failure give
            // -1.
            state = getIBarcodeReader().BCREnable();
        } catch (RemoteException be) {
            state = -1;
        } catch (NullPointerException e) {
            state = -1;
        }
        return state;
    }

    /**
     * Disable scan function.
     * 
     * @return Disable scan function successful or not
     */
    public int BCRDisable() {
        int state = -1;
        try {
            state = getIBarcodeReader().BCRDisable();
        } catch (RemoteException e) {
            state = -1;
        } catch (NullPointerException e) {
            state = -1;
        }
        return state;
    }

    /**
     * Get the barcode module status.
     * 
     * @return status reported by the service, -1 on error
     */
    public int BCRGetStatus() {
        int state = -1;
        try {
            state = getIBarcodeReader().BCRGetStatus();
        } catch (RemoteException e) {
            state = -1;
        } catch (NullPointerException e) {
            state = -1;
        }
        return state;
    }

    /**
     * Send command set to barcode reader
     * 
     * @param cmd
     *            Command String
     * @return <ul>
     *         <li>-1:communication error
     *         <li>-2:invalid acknowledgment
     *         <li>-3:invalid parameter
     *         <li>-4:status error
     *         </ul>
     */
    public int BCRSendCommand(String cmd) {
        int state = -1;
        try {
            // 0 means the module accepted the command; every caller here treats any other value as
            // failure.
            state = getIBarcodeReader().BCRSendCommandWithResult(cmd);
        } catch (RemoteException e) {
            state = -1;
        } catch (NullPointerException e) {
            state = -1;
        }
        return state;
    }

    /**
     * Get module version information
     * 
     * @return <ul>
     *         <li>0:NONE
     *         <li>1:BCR_1D
     *         <li>2:BCR_2D
     *         </ul>
     */
    public int BCRGetModuleType() {
        // Returns 0 when neither hardware property is 1. The 2D property is checked last, so if
        // both are 1 the module counts as 2D. Every module-specific branch in this class keys on
        // this value, and each call reads the properties again.
        int ret = 0;
        if (SystemProperties.getInt("anydata.hw.1d", 0) == 1) {
            ret = 1;
        }
        if (SystemProperties.getInt("anydata.hw.2d", 0) == 1) {
            ret = 2;
        }
        return ret;
    }

    /** Get firmware version information */
    public String BCRGetFirmwareVersion() {
        String version = SystemProperties
                .get("anydata.bcr.firmware.version");
        // An empty or "unavailable" cached value makes the method ask the service, and the answer
        // is cached in the property for later calls. On a remote failure or a missing service, ""
        // is returned and nothing is cached, so the next call asks again.
        if (version.equalsIgnoreCase("")
                || version.equalsIgnoreCase("unavailable")) {
            try {
                version = getIBarcodeReader().BCRGetFirmwareVersion();
                SystemProperties
                        .set("anydata.bcr.firmware.version", version);
            } catch (RemoteException e) {
                version = "";
            } catch (NullPointerException e) {
                version = "";
            }
        }
        return version;
    }

    /** Get library information */
    public String BCRGetLibraryVersion() {
        return SystemProperties.get("anydata.bcr.lib.version");
    }

    /** Set all configuration to default setting. */
    public int BCRSetDefault() {
        // Builds a factory BCRConfig locally, sends the module-specific reset commands, then
        // replays each factory setting through the normal setters. Each step runs only if the one
        // before it returned 0. With no module (type 0), status stays -1 and nothing is applied or
        // stored.
        int status = -1;
        // Reset factory default.
        BCRConfig mBCRConfig = new BCRConfig();
        mBCRConfig.resetFactory();

        // Send command
        if (BCRGetModuleType() == 1) {
            status = BCRSendCommand("U2WCZXRY$26A$66A");
            if (status == 0) {
                status = BCRSendCommand("Z5");
            }
        } else if (BCRGetModuleType() == 2) {
            status = BCRSendCommand("U2WC[D1ZK6RY$26A$66A");
            if (status == 0) {
                status = BCRSendCommand("[EB7Q1");
            }
            if (status == 0) {
                status = BCRSendCommand("[XSC");
            }
        }

        // Apply the factory configuration
        if (status == 0) {
            // Keeps the setters below from storing partial configurations; the whole factory
            // config is stored once after the replay.
            saveConfig = false;
            if (status == 0) {
                status = BCRSetReadMode(mBCRConfig.mReadMode);
            }
            if (status == 0) {
                status = BCRSetReadTimeOption(mBCRConfig.mReadTime);
            }
            if (status == 0) {
                status = BCRSetNegativeBarcode(mBCRConfig.mFlag);
            }
            if (status == 0) {
                status = BCRSetRedundancy(mBCRConfig.mRedundancy);
            }
            if (status == 0) {
                status = BCRSetMarginCheck(mBCRConfig.mMargin);
            }
            if (status == 0) {
                status = BCRSetAngle(mBCRConfig.mAngle);
            }

            if (status == 0) {
                // With saveConfig false, this only sends the enable list to the module.
                status = BCRSetReadableCodeByConfig(mBCRConfig);
            }
            // Set back to true before the final store so that later single settings are persisted
            // again. This happens whether or not the replay succeeded.
            saveConfig = true;
            if (status == 0) {
                BCRSendCommand("Z2");
                // The factory configuration is stored as a whole, and only after every step
                // succeeded. A failed store returns -4.
                if (BCRSetConfig(mBCRConfig) == false) {
                    return -4;// status error
                }
            }
        }
        return status;
    }

    /**
     * Only the stored configuration changes; nothing is sent to the module.
     */
    public int BCRSetEncodeType(int status) {
        BCRConfig mBCRConfig = BCRGetConfig();
        mBCRConfig.mEncodeType = status;

        if (BCRSetConfig(mBCRConfig) == true) {
            return 0;
        } else {
            return -4; // status error
        }

    }

    public int BCRGetEncodeType() {
        return BCRGetConfig().mEncodeType;
    }

    public int BCRSetOutputMode(int mOutputMode) {
        BCRConfig mBCRConfig = BCRGetConfig();
        mBCRConfig.mOutputMode = mOutputMode;
        if (BCRSetConfig(mBCRConfig) == true) {
            return 0;
        } else {
            return -4; // status error
        }
    }

    public int BCRGetOutputMode() {
        return BCRGetConfig().mOutputMode;
    }

    /**
     * Trigger press.
     * <p>
     * if set multi read, need release trigger
     * 
     * @return <ul>
     *         <li>-1:communication error
     *         <li>-2:invalid acknowledgment
     *         <li>-3:invalid parameter
     *         <li>-4:status error
     *         </ul>
     */
    public int BCRTriggerPress() {
        return BCRSendCommand("Z");
    }

    /**
     * Trigger release.
     * 
     * @return <ul>
     *         <li>-1:communication error
     *         <li>-2:invalid acknowledgment
     *         <li>-3:invalid parameter
     *         <li>-4:status error
     *         </ul>
     */
    public int BCRTriggerRelease() {
        return BCRSendCommand("Y");
    }

    /**
     * Set the barcode buzzer status.
     * 
     * @param mVolume
     *               buzzer volume.
     * @return status.
     */
    public int BCRSetBuzzerStatus(Context mContext, int mVolume) {
        // Sets the notification stream volume, which every notification sound on the device
        // shares. Flags 0 means no volume UI is shown. Always returns 0.
        int status = 0;
        AudioManager mAudioManager = (AudioManager) mContext
                .getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, mVolume, 0);
        return status;
    }

    public int BCRGetBuzzerStatus(Context mContext) {
        AudioManager mAudioManager = (AudioManager) mContext
                .getSystemService(Context.AUDIO_SERVICE);
        return mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
    }

    /**
     * Get barcode value
     * 
     * @return If the returned value is null, reading the barcode failed.
     */
    public byte[] BCRReadBarcode() {
        // null also covers a missing service and a remote failure, not just a failed read.
        byte[] barcode = null;
        try {
            barcode = getIBarcodeReader().BCRReadBarcode();
        } catch (RemoteException e) {
            barcode = null;
        } catch (NullPointerException e) {
            barcode = null;
        }
        return barcode;
    }

    /**
     * Set read mode.
     * <p>
     * 
     * @param value
     *            <ul>
     *            <li>0:single mode
     *            <li>1:multi mode
     *            </ul>
     * @return <ul>
     *         <li>-1:communication error
     *         <li>-2:invalid acknowledgment
     *         <li>-3:invalid parameter
     *         <li>-4:status error
     *         </ul>
     */
    public int BCRSetReadMode(int value) {
        int state = -1;

        // The range is checked before indexing the command tables, so CMD_READMODE and
        // CMD_READMODE_MDL2001 need entries 0 and 1.
        if ((value < 0)
                || (value > 1)) {
            return -3;
        }
        if (BCRGetModuleType() == 1) {
            // With module type 0 nothing is sent and state stays -1.
            state = BCRSendCommand(BCRConstants.CMD_READMODE_MDL2001[value]);
        } else if (BCRGetModuleType() == 2) {
            state = BCRSendCommand(BCRConstants.CMD_READMODE[value]);
        }

        // Only a command the module accepted (0) is recorded. The result of "Z2" is not checked.
        // The config is then fetched, one field changed and the whole object written back. A
        // failed write turns the result into -4 even though the module already has the new
        // setting.
        if ((state == 0) && saveConfig) {
            BCRSendCommand("Z2");
            BCRConfig mBCRConfig = BCRGetConfig();
            mBCRConfig.mReadMode = value;
            if (BCRSetConfig(mBCRConfig) == true) {
                state = 0;
            } else {
                state = -4;// status error
            }
        }
        return state;
    }

    public int BCRGetReadMode() {
        BCRConfig mBCRConfig = BCRGetConfig();
        return mBCRConfig.mReadMode;
    }

    /**
     * Setting laser on duration time during single mode.
     * 
     * @param value
     *            <ul>
     *            <li>0:no limitation
     *            <li>1~10:seconds 1~10
     *            </ul>
     * @return <ul>
     *         <li>-1:communication error
     *         <li>-2:invalid acknowledgment
     *         <li>-3:invalid parameter
     *         <li>-4:status error
     *         </ul>
     */
    public int BCRSetReadTimeOption(int value) {
        int state = -1;
        if ((value < 0)
                || (value > 10)) {
            return -3;
        }
        // value indexes CMD_READTIME directly, so that table must cover 0 to 10.
        state = BCRSendCommand(BCRConstants.CMD_READTIME[value]);

        if ((state == 0) && saveConfig) {
            BCRSendCommand("Z2");
            BCRConfig mBCRConfig = BCRGetConfig();
            mBCRConfig.mReadTime = value;
            if (BCRSetConfig(mBCRConfig) == true) {
                state = 0;
            } else {
                state = -4;// status error
            }
        }
        return state;
    }

    public int BCRGetReadTimeOption() {
        BCRConfig mBCRConfig = BCRGetConfig();
        return mBCRConfig.mReadTime;
    }

    /**
     * Setting negative barcode
     * 
     * @param value
     *            <ul>
     *            <li>0:Disable
     *            <li>1:Enable
     *            <li>2:Auto
     *            </ul>
     * @return <ul>
     *         <li>-1:communication error
     *         <li>-2:invalid acknowledgment
     *         <li>-3:invalid parameter
     *         <li>-4:status error
     *         </ul>
     */
    public int BCRSetNegativeBarcode(int value) {
        int state = -1;

        if ((value < 0) || (value > 2)) {
            return -3;
        }
        // CMD_FLAG is indexed by 0 to 2.
        state = BCRSendCommand(BCRConstants.CMD_FLAG[value]);

        if ((state == 0) && saveConfig) {
            BCRSendCommand("Z2");
            BCRConfig mBCRConfig = BCRGetConfig();
            mBCRConfig.mFlag = value;
            if (BCRSetConfig(mBCRConfig) == true) {
                state = 0;
            } else {
                state = -4;// status error
            }
        }
        return state;
    }

    public int BCRGetNegativeBarcode() {
        BCRConfig mBCRConfig = BCRGetConfig();
        return mBCRConfig.mFlag;
    }

    /**
     * Setting barcode read times when laser is on.
     * 
     * @param value
     *            <ul>
     *            <li>0:Disable
     *            <li>1~8:Redundancy value 1~8
     *            </ul>
     * @return <ul>
     *         <li>-1:communication error
     *         <li>-2:invalid acknowledgment
     *         <li>-3:invalid parameter
     *         <li>-4:status error
     *         </ul>
     */
    public int BCRSetRedundancy(int value) {
        int state = -1;

        if ((value < 0) || (value > 8))
        {
            return -3;
        }

        // CMD_REDUNDANCY must cover 0 to 8.
        state = BCRSendCommand(BCRConstants.CMD_REDUNDANCY[value]);

        if ((state == 0) && saveConfig) {
            BCRSendCommand("Z2");
            BCRConfig mBCRConfig = BCRGetConfig();
            mBCRConfig.mRedundancy = value;
            if (BCRSetConfig(mBCRConfig) == true) {
                state = 0;
            } else {
                state = -4;// status error
            }
        }
        return state;
    }

    public int BCRGetRedundancy() {
        BCRConfig mBCRConfig = BCRGetConfig();
        return mBCRConfig.mRedundancy;
    }

    /**
     * Setting margin check.
     * 
     * @param value
     *            the acceptable margin checked segments (0-7)
     * @return <ul>
     *         <li>-1:communication error
     *         <li>-2:invalid acknowledgment
     *         <li>-3:invalid parameter
     *         <li>-4:status error
     *         </ul>
     */
    public int BCRSetMarginCheck(int value) {
        int state = -1;
        if ((value < 0) || (value > 7)) {
            return -3;
        }
        // CMD_MARGIN must cover 0 to 7.
        state = BCRSendCommand(BCRConstants.CMD_MARGIN[value]);

        if ((state == 0) && saveConfig) {
            BCRSendCommand("Z2");
            BCRConfig mBCRConfig = BCRGetConfig();
            mBCRConfig.mMargin = value;
            if (BCRSetConfig(mBCRConfig) == true) {
                state = 0;
            } else {
                state = -4;// status error
            }
        }
        return state;
    }

    public int BCRGetMarginCheck() {
        BCRConfig mBCRConfig = BCRGetConfig();
        return mBCRConfig.mMargin;
    }

    /**
     * Setting start angle. Not applied on 2D modules.
     * 
     * @param value
     *            <ul>
     *            <li>0:0 degree
     *            <li>1:14 degree
     *            </ul>
     * @return <ul>
     *         <li>-1:communication error
     *         <li>-2:invalid acknowledgment
     *         <li>-3:invalid parameter
     *         <li>-4:status error
     *         </ul>
     */
    public int BCRSetAngle(int value) {
        int state = -1;
        // On a 2D module this returns 0 before the range check. Any value is accepted there,
        // nothing is sent and nothing is stored, so the replay chains in BCRSetDefault and
        // BCRRestoreSettings keep going.
        if (BCRGetModuleType() == 2) {
            return 0;
        }

        if ((value < 0) || (value > 1)) {
            return -3;
        }

        state = BCRSendCommand(BCRConstants.CMD_ANGLE[value]);

        if ((state == 0) && saveConfig) {
            BCRSendCommand("Z2");
            BCRConfig mBCRConfig = BCRGetConfig();
            mBCRConfig.mAngle = value;
            if (BCRSetConfig(mBCRConfig) == true) {
                state = 0;
            } else {
                state = -4;// status error
            }
        }
        return state;
    }

    public int BCRGetAngle() {
        BCRConfig mBCRConfig = BCRGetConfig();
        return mBCRConfig.mAngle;
    }

    /**
     * Setting prefix word to barcode data.
     * 
     * @param prefixChar
     *            A byte array, each byte represent a prefix-word, there are 4
     *            prefix-words at most.
     */
    public int BCRSetPrefixChar(byte[] prefixChar) {
        // null or more than four bytes returns -3. Only the first prefixChar.length bytes of the
        // stored prefix are overwritten; the rest keep their old values. Example: stored {1, 2, 3,
        // 4} with input {9} gives {9, 2, 3, 4}. No command goes to the module; the value is only
        // stored, and only while saveConfig is true.
        if (prefixChar == null || prefixChar.length > 4) {
            return -3;
        }
        int status = 0;
        BCRConfig mBCRConfig = BCRGetConfig();

        System.arraycopy(prefixChar, 0, mBCRConfig.mPrefixByte, 0, prefixChar.length);

        if (saveConfig) {
            if (BCRSetConfig(mBCRConfig) == false) {
                return -4;// status error
            }
        }
        return status;
    }

    public byte[] BCRGetPrefixChar() {
        BCRConfig mBCRConfig = BCRGetConfig();
        return mBCRConfig.mPrefixByte;
    }

    /**
     * Setting suffix word to barcode data.
     * 
     * @param suffixChar
     *            A byte array, each byte represent a suffix-word, there are 4
     *            suffix-words at most.
     */
    public int BCRSetSuffixChar(byte[] suffixChar) {
        // Same rules as BCRSetPrefixChar: at most four bytes, only the leading bytes are
        // overwritten, and the value is only stored.
        if (suffixChar == null || suffixChar.length > 4) {
            return -3;
        }
        int status = 0;
        BCRConfig mBCRConfig = BCRGetConfig();

        System.arraycopy(suffixChar, 0, mBCRConfig.mSuffixByte, 0, suffixChar.length);

        if (saveConfig) {
            if (BCRSetConfig(mBCRConfig) == false) {
                return -4;// status error
            }
        }
        return status;
    }

    public byte[] BCRGetSuffixChar() {
        BCRConfig mBCRConfig = BCRGetConfig();
        return mBCRConfig.mSuffixByte;
    }

    /**
     * On a 1D module, types 15, 16, 34 and every type from 41 up are treated as unsupported. The
     * setter rejects them with -3, the getter reports false, and the enable loops never send them.
     * On a 2D module or with no module this is always false.
     */
    private boolean shouldSkipReadableCode(int type) {
        return (BCRGetModuleType() == 1)
                && (type >= 41 || type == 15 || type == 16 || type == 34);
    }

    /**
     * Enable or Disable reading different types of barcodes.
     * 
     * @param codeType
     *            <ul>
     *            <li>0:UPC_A Enable
     *            <li>1:UPC_E Enable
     *            <li>2:UPC_E1(UPC-E is converted to UPC-A) Enable
     *            <li>3:EAN8(JAN8) Enable
     *            <li>4:EAN13(JAN13) Enable
     *            <li>5:EAN2^^ Enable
     *            <li>6:EAN5^^ Enable
     *            <li>7:CODE39 Enable
     *            <li>8:TRIOPTIC CODE39 Enable
     *            <li>9:CODABAR Enable
     *            <li>10:INTERLEAVED 2 OF 5 Enable
     *            <li>11:DISCRETE Enable
     *            <li>12:CODE128 Enable
     *            <li>13 : (Reserved)
     *            <li>14:MICRO PDF417 Enable
     *            <li>15:BPO Enable
     *            <li>16:CANPOST Enable
     *            <li>17 : (Reserved)
     *            <li>18:JAPAN POST Enable
     *            <li>19:CODE93 Enable
     *            <li>20:CODE11 Enable
     *            <li>21:KOREA(COREA) POST Enable
     *            <li>22:MSI Enable
     *            <li>23:NEC 2 OF5 Enable
     *            <li>24:TELEPEN Enable
     *            <li>25:DATAMATRIX Enable
     *            <li>26:DATAMATRIX Inverse Enable
     *            <li>27:QR CODE Enable
     *            <li>28 : (Reserved)
     *            <li>29:AZTEC CODE(FULL AZTEC) Enable
     *            <li>30:MAXICODE Enable
     *            <li>31:PLESSY CODE Enable
     *            <li>32 : (Reserved)
     *            <li>33:ITALIAN POST Enable
     *            <li>34:AUSTRALIA POST Enable
     *            <li>35:ROYAL Enable
     *            <li>36:HANXIN Enable
     *            <li>37 : MATRIX 2 OF 5 Enable
     *            <li>38 : (Reserved)
     *            <li>39 : (Reserved)
     *            <li>40 : IATA Enable
     *            <li>41 : (Reserved)
     *            <li>42 : (Reserved)
     *            <li>43 : CODE32 Enable
     *            <li>44 : UK/PLESSY Enable
     *            <li>45 : CHINA POST Enable
     *            <li>46 : MATRIX 2 OF 5 Enable
     *            <li>47 : ISBT128 Enable
     *            <li>48 : KOREATEL Enable
     *            </ul>
     * @param status
     *            <ul>
     *            <li>true:Enable
     *            <li>false:Disable
     *            </ul>
     * @return <ul>
     *         <li>-1:communication error
     *         <li>-2:invalid acknowledgment
     *         <li>-3:invalid parameter
     *         <li>-4:status error
     *         </ul>
     */
    public int BCRSetReadableCode(int codeType, boolean status) {
        int state = -1;
        // -4, -3 and -2 stand for types 0, 1 and 2, so BCRSetReadableCode(-3, true) acts on index
        // 1. Any other negative value is rejected below with -3.
        if (codeType == -4) {
            codeType = 0;
        }
        if (codeType == -3) {
            codeType = 1;
        }
        if (codeType == -2) {
            codeType = 2;
        }

        if ((codeType < 0)
                || (codeType > 49)) {
            return -3;
        }
        if (shouldSkipReadableCode(codeType)) {
            return -3;
        }
        StringBuilder cmd = new StringBuilder();
        // updateReadableCode
        BCRConfig config = BCRGetConfig();
        int statusValue;
        if (status == true) {
            statusValue = 1;
        } else {
            statusValue = 0;
        }
        // The local table is changed before the command is built, because the command is built
        // from the whole table, including this change.
        config.mReadableCode[codeType] = statusValue;

        // isA1D
        int codeNum = 49;
        // A 1D module uses only the first 41 table entries (0 to 40); otherwise 49 entries (0 to
        // 48) are used.
        if (BCRGetModuleType() == 1) {
            codeNum = 41;
        }

        // sendReadableCodeCommand
        cmd.append(BCRConstants.CMD_ALL_READABLE[1]);
        // The command opens with CMD_ALL_READABLE[1], the same entry BCRSetAllReadable sends to
        // disable every type. It then appends the enable entry of each type set in the table, so
        // the module receives the complete enable list in one command, not just the change.
        // Example: with only types 0 and 7 set, the command is CMD_ALL_READABLE[1] +
        // CMD_READABLE_ENABLE[0] + CMD_READABLE_ENABLE[7].
        for (int i = 0; i < codeNum; i++) {
            if (config.mReadableCode[i] > 0 && !shouldSkipReadableCode(i)) {
                cmd.append(BCRConstants.CMD_READABLE_ENABLE[i]);
            }
        }

        state = BCRSendCommand(cmd.toString());
        // Unlike the other setters, "Z2" is sent here whatever the command returned and whatever
        // saveConfig is.
        BCRSendCommand("Z2");

        if ((state == 0) && saveConfig) {
            // checkAllReadableStatus
            boolean allReadable = true;
            // Types in this list do not count toward mAllReadable. BCRSetAllReadable(true) leaves
            // 1, 2, 4, 5, 28, 29, 31 and 32 disabled. Each of those must stay in this list, or
            // enabling all types would store mAllReadable as 0.
            int exclude[] = {1, 2, 4, 5, 28, 29, 31, 32, 33};

            for (int i = 0; i < codeNum; i++) {
                if (!(i == exclude[0] || i == exclude[1] || i == exclude[2] || i == exclude[3]
                        || i == exclude[4] || i == exclude[5] || i == exclude[6]
                        || i == exclude[7] || i == exclude[8]) && !shouldSkipReadableCode(i)) {
                    if (config.mReadableCode[i] <= 0) {
                        allReadable = false;
                        break;
                    }
                }
            }

            // Recomputed from the table so the flag matches what was just sent. Example: every
            // counted type set except type 7 gives mAllReadable = 0.
            config.mAllReadable = (allReadable ? 1 : 0);
            if (BCRSetConfig(config) == true) {
                state = 0;
            } else {
                state = -4;// status error
            }
        }
        return state;
    }

    /**
     * Sends the enable list held in config to the module and recomputes config.mAllReadable in
     * place. A null config returns -1. "Z2" and the store happen only while saveConfig is true, so
     * during the replays in BCRSetDefault and BCRRestoreSettings only the command is sent.
     */
    private int BCRSetReadableCodeByConfig(BCRConfig config) {
        int state = -1;
        if (config == null) {
            return state;
        }
        StringBuilder cmd = new StringBuilder();

        // isA1D
        int codeNum = 49;
        if (BCRGetModuleType() == 1) {
            codeNum = 41;
        }

        // sendReadableCodeCommand
        cmd.append(BCRConstants.CMD_ALL_READABLE[1]);
        for (int i = 0; i < codeNum; i++) {
            if (config.mReadableCode[i] > 0 && !shouldSkipReadableCode(i)) {
                cmd.append(BCRConstants.CMD_READABLE_ENABLE[i]);
            }
        }

        state = BCRSendCommand(cmd.toString());

        if (state == 0) {
            // checkAllReadableStatus
            boolean allReadable = true;
            int exclude[] = {1, 2, 4, 5, 28, 29, 31, 32, 33};

            for (int i = 0; i < codeNum; i++) {
                if (!(i == exclude[0] || i == exclude[1] || i == exclude[2] || i == exclude[3]
                        || i == exclude[4] || i == exclude[5] || i == exclude[6]
                        || i == exclude[7] || i == exclude[8]) && !shouldSkipReadableCode(i)) {
                    if (config.mReadableCode[i] <= 0) {
                        allReadable = false;
                        break;
                    }
                }
            }

            config.mAllReadable = (allReadable ? 1 : 0);
            if (saveConfig) {
                BCRSendCommand("Z2");
                if (BCRSetConfig(config) == true) {
                    state = 0;
                } else {
                    state = -4;// status error
                }
            }
        }
        return state;
    }

    /**
     * Same aliases and limits as the setter. Out-of-range and 1D-unsupported types return false
     * without asking the service.
     */
    public boolean BCRGetReadableCode(int codeType) {
        if (codeType == -4) {
            codeType = 0;
        }
        if (codeType == -3) {
            codeType = 1;
        }
        if (codeType == -2) {
            codeType = 2;
        }

        if ((codeType < 0)
                || (codeType >= 49)
                || shouldSkipReadableCode(codeType)) {
            return false;
        }

        BCRConfig config = BCRGetConfig();
        return (config.mReadableCode[codeType] <= 0 ? false : true);
    }

    /**
     * Enable or Disable reading all types of barcodes.
     * <p>
     * Set this parameter will change all readable setting (by
     * {@link #BCRSetReadableCode(int, boolean)})
     * 
     * @param status
     *            <ul>
     *            <li>true:Enable
     *            <li>false:Disable
     *            </ul>
     * @return <ul>
     *         <li>-1:communication error
     *         <li>-2:invalid acknowledgment
     *         <li>-3:invalid parameter
     *         <li>-4:status error
     *         </ul>
     */
    public int BCRSetAllReadable(boolean status) {
        // CMD_ALL_READABLE[0] enables and [1] disables every type on the module.
        int state = 0;
        if (status == true) {
            state = BCRSendCommand(BCRConstants.CMD_ALL_READABLE[0]);
        } else {
            state = BCRSendCommand(BCRConstants.CMD_ALL_READABLE[1]);
        }

        if ((state == 0) && saveConfig) {
            BCRSendCommand("Z2");
            BCRConfig config = BCRGetConfig();
            int statusValue;
            if (status == true) {
                statusValue = 1;
            } else {
                statusValue = 0;
            }
            config.mAllReadable = statusValue;
            // The stored table is rewritten to match what the module was told. Later
            // BCRSetReadableCode calls resend the whole table, so a stale table would undo this
            // setting.
            if (status == true) {
                // Some barcode types stay disabled even when all are enabled.
                for (int i = 0; i < 49; i++) {
                    // These types stay disabled even when all are enabled. They are also in the
                    // exclusion list BCRSetReadableCode uses, so mAllReadable stays 1 afterwards.
                    if (i == 1
                            || i == 2
                            || i == 4
                            || i == 5
                            || i == 28
                            || i == 29
                            || i == 31
                            || i == 32) {
                        config.mReadableCode[i] = 0;
                    } else {
                        // On a 1D module the unsupported types are stored as 0 as well, so the
                        // table never claims a type the module cannot read.
                        if (shouldSkipReadableCode(i)) {
                            config.mReadableCode[i] = 0;
                        } else {
                            config.mReadableCode[i] = 1;
                        }
                    }
                }
            } else {
                for (int i = 0; i < 49; i++) {
                    config.mReadableCode[i] = 0;
                }
            }
            if (BCRSetConfig(config) == true) {
                state = 0;
            } else {
                state = -4;// status error
            }
        }
        return state;
    }

    public boolean BCRGetAllReadable() {
        BCRConfig mBCRConfig = BCRGetConfig();
        return (mBCRConfig.mAllReadable > 0 ? true : false);
    }

    /**
     * Setting the specified barcode fixed length, min length, or max length.
     * 
     * @param codeType
     *            <ul>
     *            <li>0:UPC_A
     *            <li>1:UPC_E
     *            <li>2:UPC_E1(UPC-E is converted to UPC-A)
     *            <li>3:EAN8(JAN8)
     *            <li>4:EAN13(JAN13)
     *            <li>5:EAN2^^
     *            <li>6:EAN5^^
     *            <li>7:CODE39
     *            <li>8:TRIOPTIC CODE39
     *            <li>9:CODABAR
     *            <li>10:INTERLEAVED 2 OF 5
     *            <li>11:DISCRETE
     *            <li>12:CODE128
     *            <li>13 : (Reserved)
     *            <li>14:MICRO PDF417
     *            <li>15:BPO
     *            <li>16:CANPOST
     *            <li>17 : (Reserved)
     *            <li>18:JAPAN POST
     *            <li>19:CODE93
     *            <li>20:CODE11
     *            <li>21:KOREA(COREA) POST
     *            <li>22:MSI
     *            <li>23:NEC 2 OF5
     *            <li>24:TELEPEN
     *            </ul>
     * @param lengthOption
     *            <ul>
     *            <li>0:Fixed Length
     *            <li>1:Min Length
     *            <li>2:Max Length
     *            </ul>
     * @param length
     *            the character length (0-8000)
     * @return <ul>
     *         <li>-1:communication error
     *         <li>-2:invalid acknowledgment
     *         <li>-3:invalid parameter
     *         <li>-4:status error
     *         </ul>
     */
    public int BCRSetBarcodeLength(int codeType, int lengthOption, int length) {
        // codeType must be 0 to 24, lengthOption 0 to 2 and length 0 to 8000. Anything else
        // returns -3 before any command is sent.
        int state = -3;
        if ((codeType < 0) || (codeType >= 25)
                || (lengthOption < 0) || (lengthOption > 2)
                || (length < 0) || (length > 8000)) {
            return state;
        }
        StringBuilder cmd = new StringBuilder();
        if (lengthOption == 0) {
            cmd.append(BCRConstants.CMD_FIXED_LENGTH[codeType]);
        } else if (lengthOption == 1) {
            cmd.append(BCRConstants.CMD_MIN_LENGTH[codeType]);
        } else if (lengthOption == 2) {
            cmd.append(BCRConstants.CMD_MAX_LENGTH[codeType]);
        }
        // The length is sent as its decimal digits, most significant first and without leading
        // zeros, each digit as NUM_INPUT[digit]. NUM_INPUT therefore needs ten entries. Examples:
        // 7 sends index 7; 45 sends 4, 5; 1234 sends 1, 2, 3, 4; 8000 sends 8, 0, 0, 0.
        if (length >= 0 && length < 10) {
            int index = length;
            cmd.append(BCRConstants.NUM_INPUT[index]);
        } else if (length >= 10 && length < 100) {
            int index = length / 10;
            int index2 = length % 10;
            cmd.append(BCRConstants.NUM_INPUT[index]);
            cmd.append(BCRConstants.NUM_INPUT[index2]);
        } else if (length >= 100 && length <= 999) {
            int index = length / 100;
            int index2 = length % 100 / 10;
            int index3 = length % 10;
            cmd.append(BCRConstants.NUM_INPUT[index]);
            cmd.append(BCRConstants.NUM_INPUT[index2]);
            cmd.append(BCRConstants.NUM_INPUT[index3]);
        } else if (length >= 1000 && length <= 8000) {
            int index = length / 1000;
            int index2 = length % 1000 / 100;
            int index3 = length % 100 / 10;
            int index4 = length % 10;
            cmd.append(BCRConstants.NUM_INPUT[index]);
            cmd.append(BCRConstants.NUM_INPUT[index2]);
            cmd.append(BCRConstants.NUM_INPUT[index3]);
            cmd.append(BCRConstants.NUM_INPUT[index4]);
        }
        state = BCRSendCommand(cmd.toString());
        if (state == 0) {
            if (saveConfig) {
                BCRSendCommand("Z2");
                BCRConfig config = BCRGetConfig();
                // Stored as mLength[codeType][lengthOption], so the fixed, min and max lengths of
                // one type are kept separately.
                config.mLength[codeType][lengthOption] = length;
                if (BCRSetConfig(config) == true) {
                    state = 0;
                } else {
                    state = -4;// status error
                }
            }
        }
        return state;
    }

    public int BCRGetBarcodeLength(int codeType, int lengthOption) {
        // Returns -3 for bad arguments; the setter stores only lengths from 0 to 8000.
        int state = -3;
        if ((codeType < 0) || (codeType >= 25)
                || (lengthOption < 0) || (lengthOption > 2)) {
            return state;
        }
        BCRConfig config = BCRGetConfig();
        return config.mLength[codeType][lengthOption];
    }

    /**
     * Enable or Disable the GS1 (formerly known as EAN.UCC) expansion function
     * of GS1 barcodes.
     * <p>
     * GS1 Symbologies: GS1-128 (UCC/EAN-128), GS1 DataBar Omnidirectional,
     * GS1 DataBar Truncated,GS1 DataBar Limited, GS1 DataBar Expanded
     * 
     * @param status
     *            <ul>
     *            <li>true:Enable
     *            <li>false:Disable
     *            </ul>
     * @return <ul>
     *         <li>-1:communication error
     *         <li>-2:invalid acknowledgment
     *         <li>-3:invalid parameter
     *         <li>-4:status error
     *         </ul>
     */
    public int BCRSetGS1Conversion(boolean status) {
        int state = 0;

        // Note the order: true sends index 1 and false sends index 0, the reverse of
        // CMD_ALL_READABLE.
        if (status == true) {
            state = BCRSendCommand(BCRConstants.CMD_GS1_CONVERSION[1]);
        } else {
            state = BCRSendCommand(BCRConstants.CMD_GS1_CONVERSION[0]);
        }
        if ((state == 0) && saveConfig) {
            BCRSendCommand("Z2");
            BCRConfig config = BCRGetConfig();
            int statusValue = (status ? 1 : 0);
            config.mGS1Conversion = statusValue;
            if (BCRSetConfig(config) == true) {
                state = 0;
            } else {
                state = -4;// status error
            }
        }
        return state;
    }

    public boolean BCRGetGS1Conversion() {
        BCRConfig mBCRConfig = BCRGetConfig();
        return (mBCRConfig.mGS1Conversion > 0 ? true : false);
    }

    /**
     * UPC Symbologies: UPC_A,UPC_E1,UPC_E, multiple UPC/EAN symbols.
     * <p>
     * Add check digit
     * <p>
     * Number system
     * <p>
     * Add power 2 price value
     * <p>
     * Expand price code value
     * <return>
     * UPC_A Transmission Setting : <ul>
     * <li> <code>enable</code> : UPC_A| Check Digit|Number systems|reserved
     * field|UPC_E|2 digit Supplemental code|5 digit Supplemental code
     * <li> <code>disable</code> : UPC_A has disabled
     * <p>
     * UPC_E Transmission Setting : <ul>
     * <li> <code>enable</code> : UPC_E| Check Digit|Number systems|2 digit
     * Supplemental code|5 digit Supplemental code
     * <li> <code>disable</code> : UPC_E has disabled
     * <p>
     * EAN-8 Transmission Setting : <ul>
     * <li> <code>enable</code> : EAN-8| 2 digit Supplemental code|5 digit
     * Supplemental code
     * <li> <code>disable</code> Transmission : UPC_E has disabled
     * <p>
     * EAN-13 Transmission Setting : <ul>
     * <li> <code>enable</code> : EAN-13| 2 digit Supplemental code|5 digit
     * Supplemental code
     * <li> <code>disable</code> Transmission : UPC_E has disabled
     * 
     * @param opts
     *            UPC_Option object
     * @return <ul>
     *         <li>-1:communication error
     *         <li>-2:invalid acknowledgment
     *         <li>-3:invalid parameter
     *         <li>-4:status error
     *         </ul>
     */
    public int BCRSetUPCOptions(UPC_Option opts) {
        int state = -3;
        StringBuilder cmd = new StringBuilder();
        if (opts == null) {
            return state;
        }

        // Each option field is used directly as an index into its command table, so it must lie
        // within that table. Only a null object is turned into -3.
        cmd.append(BCRConstants.CMD_UPC_A_LZ_TRANS[opts.UPC_A_LZ_CD_transmission]);
        cmd.append(BCRConstants.CMD_UPC_E_LZ_TRANS[opts.UPC_E_LZ_CD_transmission]);

        state = BCRSendCommand(cmd.toString());
        if (state == 0) {
            if (saveConfig) {
                BCRSendCommand("Z2");
                BCRConfig config = BCRGetConfig();
                // The caller's object itself is placed in the config and sent to the service.
                config.mUPCOption = opts;
                if (BCRSetConfig(config) == true) {
                    state = 0;
                } else {
                    state = -4;// status error
                }
            }
        }

        return state;
    }

    public UPC_Option BCRGetUPCOptions() {
        BCRConfig config = BCRGetConfig();
        return config.mUPCOption;
    }

    /**
     * Setting EAN8/EAN13
     * <p>
     * Add check digit
     * 
     * @param opts
     *            EAN_Option object
     * @return <ul>
     *         <li>-1:communication error
     *         <li>-2:invalid acknowledgment
     *         <li>-3:invalid parameter
     *         <li>-4:status error
     *         </ul>
     */
    public int BCRSetEANOptions(EAN_Option opts) {
        int state = -3;
        StringBuilder cmd = new StringBuilder();
        if (opts == null) {
            return state;
        }

        cmd.append(BCRConstants.CMD_EAN8_CD_TRANS[opts.EAN8_CD_transmission]);
        cmd.append(BCRConstants.CMD_EAN13_CD_TRANS[opts.EAN13_CD_transmission]);

        state = BCRSendCommand(cmd.toString());
        if (state == 0) {
            if (saveConfig) {
                BCRSendCommand("Z2");
                BCRConfig config = BCRGetConfig();
                config.mEANOption = opts;
                if (BCRSetConfig(config) == true) {
                    state = 0;
                } else {
                    state = -4;// status error
                }
            }
        }

        return state;
    }

    public EAN_Option BCRGetEANOptions() {
        BCRConfig config = BCRGetConfig();
        return config.mEANOption;
    }

    /**
     * CODE39 Options.
     * <p>
     * 1.CODE39 Full ASCII Conversion : 1. enable :CODE39 is enabled,
     * characters encoded in Full ASCII are converted
     * <p>
     * 2.CODE39 Check Digit : If this setting is enabled, Tablet reads the
     * barcode's check digit but does not transfer it to the output data.
     * <p>
     * 3.check digit Transmission : Determines whether to transmit the check
     * digit at the end of the data output
     * <p>
     * 4.Start/Stop Transmission :
     * <p>
     * 5.Concatenation : CODE39 Concatenation is a function to concatenate two
     * or more barcodes and output them in one message. UCC also uses this
     * concatenation feature.
     * 
     * @param opts
     *            CODE39_Option object
     * @return <ul>
     *         <li>-1:communication error
     *         <li>-2:invalid acknowledgment
     *         <li>-3:invalid parameter
     *         <li>-4:status error
     *         </ul>
     */
    public int BCRSetCODE39Options(CODE39_Option opts) {
        int state = -3;
        StringBuilder cmd = new StringBuilder();
        if (opts == null) {
            return state;
        }

        cmd.append(BCRConstants.CMD_CODE39_ASCII[opts.CODE39_Full_ASCII_Conversion]);
        cmd.append(BCRConstants.CMD_CODE39_CD_CHECK[opts.CODE39_CD_Check]);
        cmd.append(BCRConstants.CMD_CODE39_CD_TRANS[opts.CODE39_CD_Transmission]);
        cmd.append(BCRConstants.CMD_CODE39_STSP_TRANS[opts.CODE39_STSP_Transmission]);
        cmd.append(BCRConstants.CMD_CODE39_CONCATENATION[opts.CODE39_Concatenation]);

        state = BCRSendCommand(cmd.toString());
        if (state == 0) {
            if (saveConfig) {
                BCRSendCommand("Z2");
                BCRConfig config = BCRGetConfig();
                config.mCODE39Option = opts;
                if (BCRSetConfig(config) == true) {
                    state = 0;
                } else {
                    state = -4;// status error
                }
            }
        }

        return state;
    }

    public CODE39_Option BCRGetCODE39Options() {
        BCRConfig config = BCRGetConfig();
        return config.mCODE39Option;
    }

    /**
     * CODABAR Options .
     * <p>
     * 1.CODABAR ABC-CX Conversion : CODABAR start/stop characters are a,b,c and
     * d. This option is to set whether CODABAR is transmitted in the form of
     * ABCD or abcd.
     * <p>
     * 2.CODABAR Check Digit : If this setting is enabled, Tablet reads the
     * barcode's check digit but does not transfer it to the output data.
     * <p>
     * 3.check digit Transmission : Determines whether to transmit the check
     * digit at the end of the data output
     * <p>
     * 4.Start/Stop Transmission : Determines whether to transmit the start and
     * stop characters at the end of the data output
     * <p>
     * 
     * @param opts
     *            CODABAR_Option object
     * @return <ul>
     *         <li>-1:communication error
     *         <li>-2:invalid acknowledgment
     *         <li>-3:invalid parameter
     *         <li>-4:status error
     *         </ul>
     */
    public int BCRSetCODABAROptions(CODABAR_Option opts) {
        int state = -3;
        StringBuilder cmd = new StringBuilder();
        if (opts == null) {
            return state;
        }

        cmd.append(BCRConstants.CMD_CODABAR_ABC_CX_CONVERSION[opts.CODABAR_ABCCX_Conversion]);
        cmd.append(BCRConstants.CMD_CODABAR_CD_CHECK[opts.CODABAR_CD_Check]);
        cmd.append(BCRConstants.CMD_CODABAR_CD_TRANS[opts.CODABAR_CD_Transmission]);
        cmd.append(BCRConstants.CMD_CODABAR_STSP_TRANS[opts.CODABAR_STSP_Transmission]);

        state = BCRSendCommand(cmd.toString());
        if (state == 0) {
            if (saveConfig) {
                BCRSendCommand("Z2");
                BCRConfig config = BCRGetConfig();
                config.mCODABAROption = opts;
                if (BCRSetConfig(config) == true) {
                    state = 0;
                } else {
                    state = -4;// status error
                }
            }
        }

        return state;
    }

    public CODABAR_Option BCRGetCODABAROptions() {
        BCRConfig config = BCRGetConfig();
        return config.mCODABAROption;
    }

    /**
     * CODE25S Options.
     * <p>
     * 1.Check digit : If this setting is enabled, Tablet reads the barcode's
     * check digit but does not transfer it to the output data.
     * <p>
     * 2.Start/Stop Transmission : Determines whether to transmit the start and
     * stop characters at the end of the data output
     * <p>
     * 3.Space Check digit : This represents a check digit. Determines whether
     * transmit the check digit at the end of the data output
     * 
     * @param opts
     *            CODE25S_Option object
     * @return <ul>
     *         <li>-1:communication error
     *         <li>-2:invalid acknowledgment
     *         <li>-3:invalid parameter
     *         <li>-4:status error
     *         </ul>
     */
    public int BCRSet25SCODEOptions(CODE25S_Option opts) {
        int state = -3;
        StringBuilder cmd = new StringBuilder();
        if (opts == null) {
            return state;
        }

        cmd.append(BCRConstants.CMD_CODE25S_CD_TRANS[opts.CODE25S_CD_Transmission]);
        cmd.append(BCRConstants.CMD_CODE25S_CD_CHECK[opts.CODE25S_CD_Check]);
        cmd.append(BCRConstants.CMD_CODE25S_SPACE_CHECK[opts.CODE25S_Space_Check]);

        state = BCRSendCommand(cmd.toString());
        if (state == 0) {
            if (saveConfig) {
                BCRSendCommand("Z2");
                BCRConfig config = BCRGetConfig();
                config.mCODE25SOption = opts;
                if (BCRSetConfig(config) == true) {
                    state = 0;
                } else {
                    state = -4;// status error
                }
            }
        }

        return state;
    }

    public CODE25S_Option BCRGet25SCODEOptions() {
        BCRConfig config = BCRGetConfig();
        return config.mCODE25SOption;
    }

    /**
     * CODE128 Options.
     * <p>
     * 1.Identifier Conversion : Barcode Identifiers are insert into data after
     * the barcode scan is completed. Barcode Identifiers will be shown using
     * ASCII characters. If prefix is added to AIM ID, value 1, 2, or 3 is added
     * according to the ENC barcode and is shown as the first ASCII value.
     * However, the output format varies depending on the host
     * environment.
     * <p>
     * 2.Concatenation : CODE128 Concatenation is a function to concatenate two
     * or more barcodes and output them in one message. When this is set,
     * Concatenation Enable and barcode concatenation option are shown in Queue
     * and Buffer.
     * 
     * @param opts
     *            CODE128_Option object
     * @return <ul>
     *         <li>-1:communication error
     *         <li>-2:invalid acknowledgment
     *         <li>-3:invalid parameter
     *         <li>-4:status error
     *         </ul>
     */
    public int BCRSetCODE128Options(CODE128_Option opts) {
        int state = -3;
        StringBuilder cmd = new StringBuilder();
        if (opts == null) {
            return state;
        }

        cmd.append(BCRConstants.CMD_CODE128_CONVERSION[opts.CODE128_Conversion]);
        cmd.append(BCRConstants.CMD_CODE128_CONCATENATION[opts.CODE128_Concatenation]);

        state = BCRSendCommand(cmd.toString());
        if (state == 0) {
            if (saveConfig) {
                BCRSendCommand("Z2");
                BCRConfig config = BCRGetConfig();
                config.mCODE128Option = opts;
                if (BCRSetConfig(config) == true) {
                    state = 0;
                } else {
                    state = -4;// status error
                }
            }
        }

        return state;
    }

    public CODE128_Option BCRGetCODE128Options() {
        BCRConfig config = BCRGetConfig();
        return config.mCODE128Option;
    }

    /**
     * IATA Options.
     * <p>
     * 1.Check digit : If this setting is enabled, Tablet reads the barcode's
     * check digit but does not transfer it to the output data.
     * <p>
     * 2.check digit Transmission : Determines whether to transmit the check
     * digit at the end of the data output
     * 
     * @param opts
     *            IATA_Option object
     * @return <ul>
     *         <li>-1:communication error
     *         <li>-2:invalid acknowledgment
     *         <li>-3:invalid parameter
     *         <li>-4:status error
     *         </ul>
     */
    public int BCRSetIATAOptions(IATA_Option opts) {
        int state = -3;
        StringBuilder cmd = new StringBuilder();
        if (opts == null) {
            return state;
        }

        cmd.append(BCRConstants.CMD_IATA_CD_CHECK[opts.IATA_CD_Check]);
        cmd.append(BCRConstants.CMD_IATA_CD_TRANS[opts.IATA_CD_Transmission]);

        state = BCRSendCommand(cmd.toString());
        if (state == 0) {
            if (saveConfig) {
                BCRSendCommand("Z2");
                BCRConfig config = BCRGetConfig();
                config.mIATAOption = opts;
                if (BCRSetConfig(config) == true) {
                    state = 0;
                } else {
                    state = -4;// status error
                }
            }
        }

        return state;
    }

    public IATA_Option BCRGetIATAOptions() {
        BCRConfig config = BCRGetConfig();
        return config.mIATAOption;
    }

    /**
     * MSI Options.
     * <p>
     * 1.check digit method : This represents a check digit. A single or 2 Mod
     * check digit can be used.
     * <p>
     * 2.check digit Transmission : Determines whether to transmit the check
     * digit at the end of the data output
     * 
     * @param opts
     *            MSI_Option object
     * @return <ul>
     *         <li>-1:communication error
     *         <li>-2:invalid acknowledgment
     *         <li>-3:invalid parameter
     *         <li>-4:status error
     *         </ul>
     */
    public int BCRSetMSIOptions(MSI_Option opts) {
        int state = -3;
        StringBuilder cmd = new StringBuilder();
        if (opts == null) {
            return state;
        }

        cmd.append(BCRConstants.CMD_MSI_CD_CHECK[opts.MSI_CD_Check]);
        cmd.append(BCRConstants.CMD_MSI_CD_TRANS[opts.MSI_CD_Transmission]);

        state = BCRSendCommand(cmd.toString());
        if (state == 0) {
            if (saveConfig) {
                BCRSendCommand("Z2");
                BCRConfig config = BCRGetConfig();
                config.mMSIOption = opts;
                if (BCRSetConfig(config) == true) {
                    state = 0;
                } else {
                    state = -4;// status error
                }
            }
        }

        return state;
    }

    public MSI_Option BCRGetMSIOptions() {
        BCRConfig config = BCRGetConfig();
        return config.mMSIOption;
    }

    /**
     * UK Options.
     * <p>
     * 1.check digit Transmission : Determines whether to transmit the check
     * digit at the end of the data output
     * 
     * @param opts
     *            UK_Option object
     * @return <ul>
     *         <li>-1:communication error
     *         <li>-2:invalid acknowledgment
     *         <li>-3:invalid parameter
     *         <li>-4:status error
     *         </ul>
     */
    public int BCRSetUKOptions(UK_Option opts) {
        int state = -3;
        StringBuilder cmd = new StringBuilder();
        if (opts == null) {
            return state;
        }

        cmd.append(BCRConstants.CMD_UK_CD_TRANS[opts.UK_CD_transmission]);

        state = BCRSendCommand(cmd.toString());
        if (state == 0) {
            if (saveConfig) {
                BCRSendCommand("Z2");
                BCRConfig config = BCRGetConfig();
                config.mUKOption = opts;
                if (BCRSetConfig(config) == true) {
                    state = 0;
                } else {
                    state = -4;// status error
                }
            }
        }

        return state;
    }

    public UK_Option BCRGetUKOptions() {
        BCRConfig config = BCRGetConfig();
        return config.mUKOption;
    }

    /**
     * TELEPEN Options.
     * <p>
     * 1.Transmit Encoding Method :
     * <ul>
     * <li>a.TELEPEN A : TELPEN barcodes that start with a number are converted
     * into TELEPEN A barcodes.
     * <li>b.TELEPEN B : TELPEN barcodes that start with a number are converted
     * into TELEPEN B barcodes.
     * <li>c.TELEPEN AIM : All TELPEN barcodes are converted into TELEPEN AIM
     * barcodes.
     * </ul>
     * 
     * @param opts
     *            TELEPEN_Option object
     * @return <ul>
     *         <li>-1:communication error
     *         <li>-2:invalid acknowledgment
     *         <li>-3:invalid parameter
     *         <li>-4:status error
     *         </ul>
     */
    public int BCRSetTELEPENOptions(TELEPEN_Option opts) {
        int state = -3;
        StringBuilder cmd = new StringBuilder();
        if (opts == null) {
            return state;
        }

        cmd.append(BCRConstants.CMD_TELEPEN_CONVERSION_MODE[opts.TELEPEN_Conversion]);

        state = BCRSendCommand(cmd.toString());
        if (state == 0) {
            if (saveConfig) {
                BCRSendCommand("Z2");
                BCRConfig config = BCRGetConfig();
                config.mTELEPENOption = opts;
                if (BCRSetConfig(config) == true) {
                    state = 0;
                } else {
                    state = -4;// status error
                }
            }
        }

        return state;
    }

    public TELEPEN_Option BCRGetTELEPENOptions() {
        BCRConfig config = BCRGetConfig();
        return config.mTELEPENOption;
    }

    /**
     * CODE11 Options.
     * <p>
     * 1.CODE11 Check Digit : If this setting is enabled, Tablet reads the
     * barcode's check digit but does not transfer it to the output data.
     * <p>
     * 2.check digit Transmission : Determines whether to transmit the check
     * digit at the end of the data output
     * <p>
     * CODE11 check digit verification :
     * <ul>
     * <li> <code>ONE_CHECK</code> : 1 check digit verification are performed.
     * When 1 check digit is specified, weighted multiply by number starting
     * with 1 to the right (1,2,3,…) and check digit is acquired when total is
     * divided by 11.
     * <li> <code>TWO_CHECK</code> : 2 check digit verification are performed.
     * When 2 check digit is specified, C digit by weighted multiply of
     * <code>N</code> (1,2,3,…) from the right in 10 units <code>N</code> and K
     * digit by weighted multiply of <code>N</code> (1,2,3,…) from the right in
     * 9 units <code>N</code> are acquired.
     * <li> <code>DISABLED</code> : Disable.
     * </ul>
     * 
     * @param opts
     *            CODE11_Option object
     * @return <ul>
     *         <li>-1:communication error
     *         <li>-2:invalid acknowledgment
     *         <li>-3:invalid parameter
     *         <li>-4:status error
     *         </ul>
     */
    public int BCRSetCODE11Options(CODE11_Option opts) {
        int state = -3;
        StringBuilder cmd = new StringBuilder();
        if (opts == null) {
            return state;
        }

        cmd.append(BCRConstants.CMD_CODE11_CD_CHECK[opts.CODE11_CD_Check]);
        cmd.append(BCRConstants.CMD_CODE11_CD_TRANS[opts.CODE11_CD_Transmission]);

        state = BCRSendCommand(cmd.toString());
        if (state == 0) {
            if (saveConfig) {
                BCRSendCommand("Z2");
                BCRConfig config = BCRGetConfig();
                config.mCODE11Option = opts;
                if (BCRSetConfig(config) == true) {
                    state = 0;
                } else {
                    state = -4;// status error
                }
            }
        }

        return state;
    }

    public CODE11_Option BCRGetCODE11Options() {
        BCRConfig config = BCRGetConfig();
        return config.mCODE11Option;
    }

    /**
     * KOREANPA Options.
     * <p>
     * 1.check digit Transmission : Determines whether to transmit the check
     * digit at the end of the data output
     * 
     * @param opts
     *            KOREANPA_Option object
     * @return <ul>
     *         <li>-1:communication error
     *         <li>-2:invalid acknowledgment
     *         <li>-3:invalid parameter
     *         <li>-4:status error
     *         </ul>
     */
    public int BCRSetKOREANPAOptions(KOREANPA_Option opts) {
        int state = -3;
        StringBuilder cmd = new StringBuilder();
        if (opts == null) {
            return state;
        }

        cmd.append(BCRConstants.CMD_KOREANPA_CD_TRANS[opts.KOREANPA_CD_Transmission]);

        state = BCRSendCommand(cmd.toString());
        if (state == 0) {
            if (saveConfig) {
                BCRSendCommand("Z2");
                BCRConfig config = BCRGetConfig();
                config.mKOREANPAOption = opts;
                if (BCRSetConfig(config) == true) {
                    state = 0;
                } else {
                    state = -4;// status error
                }
            }
        }

        return state;
    }

    public KOREANPA_Option BCRGetKOREANPAOptions() {
        BCRConfig config = BCRGetConfig();
        return config.mKOREANPAOption;
    }

    /**
     * Back up the current settings to a config file.
     * 
     * @param path
     *            absolute config file path name.
     */
    public boolean BCRBackupSettings(String path) {
        // Writes the configuration currently held by the service to the file and returns whatever
        // backup reports.
        BCRConfig mBCRConfig = BCRGetConfig();
        return mBCRConfig.backup(path);
    }

    /**
     * Read a config file and restore its settings to the module.
     * 
     * @param path
     *            config file path.
     */
    public boolean BCRRestoreSettings(String path) {
        // Loads the file into a fresh BCRConfig. Only if that succeeds does it reset the module
        // and replay every setting from the file. Returns false when the file could not be loaded,
        // a replayed setting failed, or the final store failed.
        boolean config_status = false;
        int status = 0;
        BCRConfig mBCRConfig = new BCRConfig();
        // A file that cannot be loaded returns false with no command sent to the module.
        if (mBCRConfig.loadBCRConfig(path) == true) {
            config_status = true;
        }

        if (config_status == true) {
            // This command is sent for both module types; the module-specific commands follow it.
            status = BCRSendCommand("WCRY$26A$66A");
            if (BCRGetModuleType() == 1) {
                if (status == 0) {
                    BCRSendCommand("Z5");
                }
            } else if (BCRGetModuleType() == 2) {
                if (status == 0) {
                    status = BCRSendCommand("[EB7Q1");
                }
                if (status == 0) {
                    BCRSendCommand("[XSC");
                }
            }
            // Apply the loaded configuration
            saveConfig = false;
            // status is overwritten here, so the outcome of the commands above does not decide
            // whether the replay runs.
            status = BCRSetReadMode(mBCRConfig.mReadMode);
            if (status == 0) {
                status = BCRSetReadTimeOption(mBCRConfig.mReadTime);
            }
            if (status == 0) {
                status = BCRSetNegativeBarcode(mBCRConfig.mFlag);
            }
            if (status == 0) {
                status = BCRSetRedundancy(mBCRConfig.mRedundancy);
            }
            if (status == 0) {
                status = BCRSetMarginCheck(mBCRConfig.mMargin);
            }
            if (status == 0) {
                status = BCRSetAngle(mBCRConfig.mAngle);
            }
            if (status == 0) {
                status = BCRSetReadableCodeByConfig(mBCRConfig);
            }
            if (status == 0) {
                status = BCRSetUPCOptions(mBCRConfig.mUPCOption);
            }
            if (status == 0) {
                status = BCRSetEANOptions(mBCRConfig.mEANOption);
            }
            if (status == 0) {
                status = BCRSetCODE39Options(mBCRConfig.mCODE39Option);
            }
            if (status == 0) {
                status = BCRSetCODABAROptions(mBCRConfig.mCODABAROption);
            }
            if (status == 0) {
                status = BCRSet25SCODEOptions(mBCRConfig.mCODE25SOption);
            }
            if (status == 0) {
                // As with the other steps, a failed CODE128 setting stops the chain.
                status = BCRSetCODE128Options(mBCRConfig.mCODE128Option);
            }
            if (status == 0) {
                status = BCRSetIATAOptions(mBCRConfig.mIATAOption);
            }
            if (status == 0) {
                status = BCRSetMSIOptions(mBCRConfig.mMSIOption);
            }
            if (status == 0) {
                status = BCRSetUKOptions(mBCRConfig.mUKOption);
            }
            if (status == 0) {
                status = BCRSetTELEPENOptions(mBCRConfig.mTELEPENOption);
            }
            if (status == 0) {
                status = BCRSetCODE11Options(mBCRConfig.mCODE11Option);
            }
            if (status == 0) {
                status = BCRSetKOREANPAOptions(mBCRConfig.mKOREANPAOption);
            }
            // Set back to true before the final store so that later single settings are persisted
            // again.
            saveConfig = true;
            if (status == 0) {
                BCRSendCommand("Z2");
                // Only a fully replayed configuration is stored, and it is stored as one object.
                if (BCRSetConfig(mBCRConfig) == false) {
                    return false;// status error
                }
            } else {
                return false;// status error
            }
        }
        return config_status;
    }

    /**
     * Stored only; nothing is sent to the module.
     */
    public int BCRSetIntentActionAndCategory(String action, String category) {
        BCRConfig mBCRConfig = BCRGetConfig();
        mBCRConfig.mIntentAction = action;
        mBCRConfig.mIntentCategory = category;
        if (BCRSetConfig(mBCRConfig) == true) {
            return 0;
        }
        return -4;
    }

    public String BCRGetIntentAction() {
        BCRConfig mBCRConfig = BCRGetConfig();
        return mBCRConfig.mIntentAction;
    }

    public String BCRGetIntentCategory() {
        BCRConfig mBCRConfig = BCRGetConfig();
        return mBCRConfig.mIntentCategory;
    }

    /**
     * Stored only; the mode value is not range-checked.
     */
    public int BCRSetIntentMode(int mode) {
        BCRConfig mBCRConfig = BCRGetConfig();
        mBCRConfig.mIntentMode = mode;
        if (BCRSetConfig(mBCRConfig) == true) {
            return 0;
        }
        return -4;
    }

    public int BCRGetIntentMode() {
        BCRConfig mBCRConfig = BCRGetConfig();
        return mBCRConfig.mIntentMode;
    }

    /**
     * null when the service call fails with RemoteException.
     */
    public BCRConfig BCRGetConfig() {
        BCRConfig config = null;
        try {
            config = getIBarcodeReader().getBCRConfig();
        } catch (RemoteException e) {
            config = null;
        }
        return config;
    }

    /**
     * true only when the service call returned without RemoteException.
     */
    public boolean BCRSetConfig(BCRConfig config) {
        boolean status = false;
        try {
            getIBarcodeReader().setBCRConfig(config);
            status = true;
        } catch (RemoteException e) {
            status = false;
        }
        return status;
    }

    /**
     * simulate key code
     * <p>
     * eg. 23, 2, 67, 4
     * 
     * @param codes
     *            key code array
     * @return result from the service, -1 on error
     */
    public int BCRSimulateKeycode(byte[] codes) {
        int status = -1;
        try {
            status = getIBarcodeReader().BCRSimulateKeycode(codes);
        } catch (RemoteException e) {
            status = -1;
        }
        return status;
    }

    /**
     * send command to scan module if not in the special command black array.
     * 
     * @param cmd
     *            command String
     * @return success or fail status.
     */
    public int BCRSendCommandWithBlackList(String cmd) {
        // Matching is case-insensitive and on the whole string. A blacklisted command, or any
        // command when no module is detected, is not sent and still returns 0. A caller cannot
        // tell this from a sent command that succeeded.
        boolean Is2DBlackCmd = false;
        boolean Is1DBlackCmd = false;
        int mBCRType = BCRGetModuleType();
        if (mBCRType == 2) {
            for (int i = 0; i < BCRConstants.BLACKLIST_2D.length; i++) {
                if (cmd.equalsIgnoreCase(BCRConstants.BLACKLIST_2D[i])) {
                    Is2DBlackCmd = true;
                    break;
                }
            }
            if (!Is2DBlackCmd) {
                return BCRSendCommand(cmd);
            }
        } else if (mBCRType == 1) {
            for (int j = 0; j < BCRConstants.BLACKLIST_1D.length; j++) {
                if (cmd.equalsIgnoreCase(BCRConstants.BLACKLIST_1D[j])) {
                    Is1DBlackCmd = true;
                    break;
                }
            }
            if (!Is1DBlackCmd) {
                return BCRSendCommand(cmd);
            }
        }
        // Command in blacklist (or no module), just return 0 success.
        Log.d(TAG, "Command in blacklist,bcr type is :" + mBCRType);
        return 0;
    }

    /**
     * A configured mNotificationUri takes precedence. Otherwise the notification sounds are
     * searched for the first one titled "okbeep", ignoring case, and its URI is built from the
     * internal audio content URI and the row id. Returns null when neither exists or the lookup
     * throws SQLiteException.
     */
    public Uri BCRGetNotificationUri(RingtoneManager manager) {
        String mNotificationUri = BCRGetConfig().mNotificationUri;
        Uri uri = null;
        if (!TextUtils.isEmpty(mNotificationUri)) {
            uri = Uri.parse(mNotificationUri);
        } else {
            try {
                // look up the notification sound titled okbeep
                manager.setType(RingtoneManager.TYPE_NOTIFICATION);
                Cursor cursor = manager.getCursor();
                // An empty or missing cursor returns null at once.
                if (cursor == null || !cursor.moveToFirst()) {
                    return null;
                }
                do {
                    if (cursor.getString(cursor
                            .getColumnIndex(MediaStore.MediaColumns.TITLE))
                            .equalsIgnoreCase("okbeep")) {
                        int ringtoneID = cursor.getInt(cursor
                                .getColumnIndex(MediaStore.MediaColumns._ID));
                        uri = Uri.withAppendedPath(
                                MediaStore.Audio.Media.INTERNAL_CONTENT_URI, ""
                                        + ringtoneID);
                        // The first matching title is used; later ones are ignored.
                        break;
                    }
                } while (cursor.moveToNext());
                cursor.close();
            } catch (SQLiteException e) {
                // no notification uri available
            }
        }
        return uri;
    }

    public int BCRSetHandleWithUriContent(boolean status) {
        BCRConfig mBCRConfig = BCRGetConfig();
        mBCRConfig.mHandleWithUriContent = (status ? 1 : 0);
        if (BCRSetConfig(mBCRConfig) != true) {
            return -4; // status error
        }
        return 0;
    }

    public boolean BCRGetHandleWithUriContent() {
        BCRConfig mBCRConfig = BCRGetConfig();
        return mBCRConfig.mHandleWithUriContent != 0;
    }

    /**
     * Key codes 102 and 103 drive the LEFT_SCAN and RIGHT_SCAN actions. The release is sent only
     * when that trigger is enabled in the config and the read time option is 0, which the setter
     * documents as no limitation. The broadcast goes out whether or not the trigger is enabled.
     */
    public void handleTriggerKeyup(Context context, KeyEvent keyevent) {
        switch (keyevent.getKeyCode()) {
            case 102: {
                if (BCRGetConfig().mTriggerKeyLeft > 0) {
                    if (BCRGetReadTimeOption() == 0) {
                        BCRTriggerRelease();
                    }
                }
                Intent mintent = new Intent("com.zallalio.hardware.intent.action.LEFT_SCAN");
                mintent.putExtra("android.intent.extra.KEY_EVENT", keyevent);
                // Ordered broadcast with no receiver permission. The KeyEvent is attached under
                // Intent.EXTRA_KEY_EVENT, so receivers can tell press from release by its action.
                context.sendOrderedBroadcast(mintent, null);
                break;
            }
            case 103: {
                if (BCRGetConfig().mTriggerKeyRight > 0) {
                    if (BCRGetReadTimeOption() == 0) {
                        BCRTriggerRelease();
                    }
                }
                Intent mintent2 = new Intent("com.zallalio.hardware.intent.action.RIGHT_SCAN");
                mintent2.putExtra("android.intent.extra.KEY_EVENT", keyevent);
                context.sendOrderedBroadcast(mintent2, null);
                break;
            }
        }
    }

    public void handleTriggerKeyShortPressed(Context context, KeyEvent keyevent) {
    }

    /**
     * A long press only broadcasts; it never sends a trigger command to the module.
     */
    public void handleTriggerKeyLongPressed(Context context, KeyEvent keyevent) {
        switch (keyevent.getKeyCode()) {
            case 102: {
                Intent mintent = new Intent("com.zallalio.hardware.intent.action.LEFT_SCAN_LONG_PRESS");
                mintent.putExtra("android.intent.extra.KEY_EVENT", keyevent);
                context.sendOrderedBroadcast(mintent, null);
                break;
            }
            case 103: {
                Intent mintent = new Intent("com.zallalio.hardware.intent.action.RIGHT_SCAN_LONG_PRESS");
                mintent.putExtra("android.intent.extra.KEY_EVENT", keyevent);
                context.sendOrderedBroadcast(mintent, null);
                break;
            }
        }
    }

    /**
     * Press and release send the same LEFT_SCAN or RIGHT_SCAN action; receivers tell them apart by
     * the attached KeyEvent. The module is triggered only when that trigger key is enabled in the
     * config.
     */
    public void handleTriggerKeyPressed(Context context, KeyEvent keyevent) {
        switch (keyevent.getKeyCode()) {
            case 102: {
                if (BCRGetConfig().mTriggerKeyLeft > 0) {
                    BCRManager.getDefault().BCRTriggerPress();
                }
                Intent mintent = new Intent("com.zallalio.hardware.intent.action.LEFT_SCAN");
                mintent.putExtra("android.intent.extra.KEY_EVENT", keyevent);
                context.sendOrderedBroadcast(mintent, null);
                break;
            }
            case 103: {
                if (BCRGetConfig().mTriggerKeyRight > 0) {
                    BCRManager.getDefault().BCRTriggerPress();
                }
                Intent mintent2 = new Intent("com.zallalio.hardware.intent.action.RIGHT_SCAN");
                mintent2.putExtra("android.intent.extra.KEY_EVENT", keyevent);
                context.sendOrderedBroadcast(mintent2, null);
                break;
            }
        }
    }
}
