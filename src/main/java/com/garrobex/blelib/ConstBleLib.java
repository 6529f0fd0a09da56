/*
 * Holds the library's shared constants: line-ending bytes, a descriptor UUID, the maximum packet
 * size, connection state codes with display names, standard and device-specific GATT UUID strings,
 * device-name tables and text commands for one module. Every member is static, and the private
 * constructor prevents instances. The nested classes only group constants by device family.
 * getStateString finds a state's name by array index, so the STATE_* values must stay 0-based,
 * contiguous and in the same order as STATE_NAME.
 */
package com.garrobex.blelib;

/**============================================================================
 * Name        : ConstBleLib.java
 * ============================================================================
 * Description :
 * This class resembles all needed constants for the BLE lib.
 * ============================================================================
 **/
@SuppressWarnings("unused")
public class ConstBleLib {

    // BLE standard
    public static final int ACTION_BYTE_CR = 0x0D;
    /**
     * Carriage return and line feed byte values, the same two characters as in CMD_END.
     */
    public static final int ACTION_BYTE_LF = 0x0A;
    public static final String CONFIG_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Not final, so any code can change it at runtime, and readers see the current value rather
     * than a compile-time copy of 20.
     */
    public static int PACKET_SIZE_MAX = 20;

    // connection states
    public static final int STATE_NONE = 0;
    /**
     * These codes are also STATE_NAME indexes: 3 gives "Connected", and STATE_NONE (0) shows as
     * "Disconnected".
     */
    public static final int STATE_CONNECTION_FAIL = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_CONNECTION_LOST = 4;
    public static final int STATE_DISCONNECTING = 5;

    // beware: make sure this list has the same order as STATE_* !
    private static final String[] STATE_NAME = {
            "Disconnected",
            "Fail",
            "Connecting",
            "Connected",
            "Lost",
            "Disconnecting"
    };

    /**
     * The class only holds static members, so it can't be instantiated.
     */
    private ConstBleLib() {}

    public static String getStateString(int state)
    {
        // The bounds check means unknown codes return text instead of throwing; -1 or 6 both
        // return "INVALID_STATE".
        if ((state >=0) && (state< STATE_NAME.length))
            return STATE_NAME[state];
        else
            return "INVALID_STATE";
    }

    /**
     * Tru.Connect Specifications
     */
    public static final String SERVICE_DEVICE_INFORMATION_UUID = "180A";
    /**
     * Short 16-bit forms, unlike the 128-bit strings below; "180A" appears in full form as
     * DEVICE_INFORMATION_UUID.
     */
    public static final String CHARACTERISTIC_MANUFACTURER_NAME_UUID = "2A29";
    public static final String CHARACTERISTIC_FIRMWARE_REVISION_STRING_UUID = "2A26";
    public static final String VIRTUAL_PERIPHERAL_UUID = "999f9f99-a999-49bd-9627-815a6a27de2a";
    public static final String GAP_UUID = "00001800-0000-1000-8000-00805f9b34fb";
    public static final String GATT_UUID = "00001801-0000-1000-8000-00805f9b34fb";
    public static final String DEVICE_INFORMATION_UUID = "0000180a-0000-1000-8000-00805f9b34fb";
    /**
     * Same value as DEVICE_INFORMATION_UUID, so either name matches the same service string.
     */
    public static final String Device_Information_Service = "0000180a-0000-1000-8000-00805f9b34fb";
    public static final String Manufacturer_Name_String = "00002a29-0000-1000-8000-00805f9b34fb";
    public static final String Battery_Service_UUID = "0000180f-0000-1000-8000-00805f9b34fb";
    public static final String Battery_Level_UUID = "00002a19-0000-1000-8000-00805f9b34fb";

    public static final String[] sMode = {"Stream", "Command"};

    /**
     * Device Specifications
     */
    public static final String[] BlE_DEVICE_NAME = {"Scanfob® NFC-BB2-LE", "Scanfob® Ultra-BB2-LE", "idChamp RS3-LE", "BlueSnap caBLE DB9", "Wahoo", "Scanfob® 2006-LE", "idChamp-EUA", "idChamp RS4-LE", "idChamp-1862", "Leica DISTO", "idChamp DX1" };
    /**
     * Both name arrays hold 11 entries. Any code that pairs them by index depends on adding or
     * removing entries at the same position in each.
     */
    public static final String[] BlE_DEVICE_NAME_READ = {"SNF", "SUH", "RS3", "DB9", "AMS", "Scanfob", "EUA", "RS4", "idChamp-1862", "DISTO", "DX1"};

    /**
     * Inner classes used only as namespaces. Their static final members are compile-time
     * constants, which inner classes may declare, and they are read without any instance.
     */
    public class TruConnDev{
        public static final int STREAM_MODE = 1;
        public static final int LOCAL_COMMAND_MODE = 2;
        public static final int REMOTE_COMMAND_MODE = 3;

        public static final String SERVICE_TRUCONNECT_UUID = "175f8f23-a570-49bd-9627-815a6a27de2a";
        public static final String CHARACTERISTIC_TRUCONNECT_MODE_UUID = "20b9794f-da1a-4d14-8014-a0fb9cefb2f7";
        public static final String CHARACTERISTIC_TRUCONNECT_PER_RX_UUID = "1cce1ea8-bd34-4813-a00a-c76e028fadcb";

        public static final String CHARACTERISTIC_TRUCONNECT_PER_TX_UUID = "cacc07ff-ffff-4c48-8fae-a9ef71b75e26";

        public static final String SERVICE_OTA_UPGRADE_UUID = "b2e7d564-c077-404e-9d29-b547f4512dce";
        public static final String CHARACTERISTIC_OTA_UPGRADE_CONTROL_POINT_UUID = "48cbe15e-642d-4555-ac66-576209c50c1e";
        public static final String CHARACTERISTIC_OTA_DATA_UUID = "db96492d-cf53-4a43-b896-14cbbf3bf4f3";
        public static final String UPGADE_FILE_LOCATIONS = "http://resources.ack.me/truconnect/";
    }

    /**
     * One service UUID with separate read and write characteristic UUIDs.
     */
    public class OpticonOpn2006Dev{
        public static final String SERVICE_OPTICON_OPN2006_UUID = "46409be5-6967-4557-8e70-784e1e55263b";
        public static final String CHARACTERISTIC_OPTICON_OPN2006_READ_UUID = "720330f4-1db7-4fd7-ae5a-87e5bd942880";
        public static final String CHARACTERISTIC_OPTICON_OPN2006_WRITE_UUID = "708346f9-2a8f-4df6-aba8-b94625aede49";
    }

    /**
     * One service with a single characteristic.
     */
    public class EltaLia_1862_UHFDev{
        public static final String SERVICE_1862_UHF_UUID = "3a1bc6e0-fb06-11e1-b9c2-0002a5d5c51b";
        public static final String CHARACTERISTIC_1862_UHF_UUID = "cc330a40-fb09-11e1-a84d-0002a5d5c51b";
    }

    /**
     * One service with separate read and write characteristics.
     */
    public class SioDev{
        public static final String SERIALIO_SERVICE = "90f17e8c-01ea-4cb1-9822-c0282a797b2f";
        public static final String SERIALIO_CHARACTERISTIC_READ = "208e20a7-a26c-432f-a971-a67e9558a38f";
        public static final String SERIALIO_CHARACTERISTIC_WRITE = "4965c717-8edf-42fe-9233-16a44f9589b3";
    }

    /**
     * Every UUID in this group shares the suffix after the first block, and the first block rises
     * by one per characteristic.
     */
    public class DistoDev{
        public static final String DISTO_SERVICE = "3ab10100-f831-4395-b29d-570977d5bf94";
        public static final String DISTO_CHARACTERISTIC_DISTANCE = "3ab10101-f831-4395-b29d-570977d5bf94";
        public static final String DISTO_CHARACTERISTIC_DISTANCE_DISPLAY_UNIT = "3ab10102-f831-4395-b29d-570977d5bf94";
        public static final String DISTO_CHARACTERISTIC_INCLINATION = "3ab10103-f831-4395-b29d-570977d5bf94";
        public static final String DISTO_CHARACTERISTIC_INCLINATION_DISPLAY_UNIT = "3ab10104-f831-4395-b29d-570977d5bf94";
        public static final String DISTO_CHARACTERISTIC_GEOGRAPHIC_DIRECTION = "3ab10105-f831-4395-b29d-570977d5bf94";
        public static final String DISTO_CHARACTERISTIC_GEOGRAPHIC_DIRECTION_DISTPLAY_UNIT = "3ab10106-f831-4395-b29d-570977d5bf94";
        public static final String DISTO_CHARACTERISTIC_HORIZONTAL_INCLINE = "3ab10107-f831-4395-b29d-570977d5bf94";
        public static final String DISTO_CHARACTERISTIC_VERTICAL_INCLINE = "3ab10108-f831-4395-b29d-570977d5bf94";
        public static final String DISTO_CHARACTERISTIC_COMMAND = "3ab10109-f831-4395-b29d-570977d5bf94";
        /**
         * This entry and MODEL_NAME use upper-case hex letters, unlike the rest. String.equals is
         * case-sensitive, so matching them needs a case-insensitive compare or java.util.UUID
         * parsing.
         */
        public static final String DISTO_CHARACTERISTIC_STATE_RESPONSE = "3ab1010A-f831-4395-b29d-570977d5bf94";
        public static final String DISTO_CHARACTERISTIC_MODEL_NAME = "3ab1010C-f831-4395-b29d-570977d5bf94";
    }

    // TruConnect Commands
    public class CMD_TRU_CONN {
        /**
         * The six "set" strings end in a carriage return. The other commands carry no terminator
         * of their own; CMD_END holds CR LF.
         */
        public static final String CMD_echoOff = "set sy c e 0\r";
        public static final String CMD_echoOn = "set sy c e 1\r";
        public static final String CMD_headerOff = "set sy c h 0\r";
        public static final String CMD_headerOn = "set sy c h 1\r";
        public static final String CMD_promptOff = "set sy c p 0\r";
        public static final String CMD_promptOn = "set sy c p 1\r";

        public static final String CMD_TILT_INIT = "gdi 9 ipu";
        public static final String CMD_TILT = "gge 9";

        public static final String CMD_END = "\r\n";
        public static final String CMD_ADC = "adc 12";

        public static final String CMD_GET_BlueSetPwm = "gfu 11 pwm";
        public static final String CMD_GET_BlueNone = "gfu 11 none";

        public static final String CMD_GET_GreenSetPwm = "gfu 10 pwm";
        public static final String CMD_GET_GreenNone = "gfu 10 none";

        public static final String CMD_GET_RedSetPwm = "gfu 14 pwm";
        public static final String CMD_GET_RedNone = "gfu 14 none";

        public static final String CMD_GET_SpeakerSetPwm = "gfu 13 pwm";
        public static final String CMD_GET_getSpeakerNone = "gfu 13 none";
        public static final String CMD_SpeakerStop = "pwm 13 stop";

        public static final String CMD_GET_BLE_NAME = "get us v";

        public static final String CMD_VER = "ver";
        public static final String CMD_SUCCESS = "success";
    }
}
