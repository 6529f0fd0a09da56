/*
 * Wraps one BLE peripheral, identified by its address string, for the serial device manager. It
 * finds out which of four known service types the device offers and sends outgoing text or bytes
 * in 20-byte writes to that type's write characteristic. It routes incoming notifications and
 * reads to the iLeDevice callback and turns battery characteristic values into a level. After
 * getGattCharacteristics sets reade_write_service, ConfigBLEdevice enables the matching
 * notifications and either starts the first command or first fetches the device name. For type 2,
 * the name reply is parsed by ParseBleName1862_UHF, which clears the device's need-name flag in
 * the shared device list.
 */
package com.garrobex.serialdevicemanager.ble;

import android.os.Handler;

import com.garrobex.blelib.BLEGattAttributes;
import com.garrobex.blelib.BLEHandlerSingleton;
import com.garrobex.blelib.LIBHandlerAPI;
import com.garrobex.blelib.LIBHandlerAPItruconnect;
import com.garrobex.blelib.ServiceCharacteristic;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class LeDevice {
    /**
     * Callback to the owner. sendBleData gets an empty uuid for stream data and the characteristic
     * uuid otherwise. onBleName1862 gets result codes: 1 once the name request is written, 4 with
     * a parsed name, 0 on failure, and 6 after both 4 and 0.
     */
    public interface iLeDevice{
        void sendBleData(String addr, String uuid, byte[] rxData, int len);
        void sendBatteryLevel(String addr, int level);
        void startFirstCommand(String addr, int delay, boolean bConnectInProgress);
        void onBleName1862(String addr, int resCmd, String bName);
    }

    /**
     * Owner callback that receives every decoded event; it is never null-checked before use.
     */
    iLeDevice m_iLeDevice;
    /**
     * mBLEHandler and mBLEHandlerTruconnect both come from BLEHandlerSingleton.getInstance(), so
     * they are two typed views of one handler.
     */
    LIBHandlerAPI mBLEHandler ;
    LIBHandlerAPItruconnect mBLEHandlerTruconnect ;
    DeviceListSingleton devListSingl;

    String Address;
    /**
     * Stays -1 until a battery-level value arrives in onDataRead.
     */
    int mBatteryLevel = -1;
    int State;
    /**
     * Detected service type: -1 none, 0, 1, 2 or 3. It selects the write characteristic in every
     * writeData overload and the routing in onDataRead.
     */
    int reade_write_service = -1;
    /**
     * Set to true at the end of ConfigBLEdevice, whatever type was found.
     */
    boolean bConfig = false;
    int bWaitBleName = 0;

    /**
     * Per-service presence flags, reset at the start of each getGattCharacteristics call.
     */
    boolean bSERVICE_TRUCONNECT_UUID, bBattery_Service_UUID, bSERVICE_OPTICON_OPN2006_UUID, bSERVICE_1862_UHF_UUID, bSERVICE_DISTO_UUID;

    /**
     * Package-private constructor; it only stores the address and callback and fetches the shared
     * singletons, and does no BLE traffic.
     */
    LeDevice(String addr, iLeDevice iLE) {
        Address=addr;
        m_iLeDevice=iLE;
        mBLEHandler = BLEHandlerSingleton.getInstance();
        mBLEHandlerTruconnect = BLEHandlerSingleton.getInstance();
        devListSingl = DeviceListSingleton.getInstance();
    }

    @Override
    public String toString() {
        return Address;
    }

    /**
     * Returns the type chosen by the last getGattCharacteristics call; it is -1 before that call
     * or when no known service was found.
     */
    public int getBLEserviseType(){
        return reade_write_service;
    }

    /**
     * Sends a text command terminated by a carriage return, split into writes of at most 20
     * characters. It returns the result of the last write tried, where 0 means success.
     */
    public int writeData(String str) {
        int nRet = 1;

        if (str != null) {
            // The carriage return is appended before chunking, so it counts toward the
            // 20-character pieces. For example, a 39-character command becomes 40 characters and
            // goes out as two 20-character writes.
            str += "\r";
            String part;
            SdmHandler.gLogger.putt("***LeDevice.SendToBLE_S [L=%d] [addr=%s] [service=%d] [str=%s]\n", str.length(), Address, reade_write_service, str);
            // The loop continues only while each write returns 0 and text remains. The first
            // non-zero result stops it, so any later chunks are not sent.
            while (true)
            {
                if (str.length() > 0) {
                    if (str.length() > 20) {
                        part = str.substring(0, 20);
                        str = str.substring(20);
                    } else {
                        part = str;
                        str = "";
                    }

                    SdmHandler.gLogger.putt("***LeDevice.SendDataToBLE_S [addr=%s] [%s]\n", Address, part);

                    // With reade_write_service at -1, no case matches and nRet keeps its initial
                    // 1. That ends the loop after the first chunk with nothing written, and the
                    // method returns 1.
                    switch (reade_write_service) {
                        case 0:
                            nRet = mBLEHandler.writeData(Address,
                                    "1cce1ea8-bd34-4813-a00a-c76e028fadcb", part);
                            break;
                        case 1:
                            nRet = mBLEHandler.writeData(Address,
                                    "708346f9-2a8f-4df6-aba8-b94625aede49", part);
                            break;
                        case 2:
                            nRet = mBLEHandler.writeData(Address,
                                    "cc330a40-fb09-11e1-a84d-0002a5d5c51b", part);
                            break;
                        case 3:
                            nRet = mBLEHandler.writeData(Address,
                                    "3ab10109-f831-4395-b29d-570977d5bf94", part);
                            break;
                    }

                    if (nRet == 0) {
                        continue;
                    } else
                        break;
                } else
                    break;
            }
        }

        // A null str skips everything and returns 1.
        return nRet;
    }

    /**
     * Byte counterpart of writeData(String): it sends the array unchanged, with no terminator, in
     * 20-byte slices wrapped as ByteBuffers.
     */
    public int writeData(byte[] ret) {
        int len = ret.length;
        int start = 0;
        int end = len - start;
        // lll is the size of the next slice: the smaller of 20 and the bytes left. For a 45-byte
        // array the slices are 20, 20 and 5. For an empty array lll is 0 and the loop never runs.
        int lll = end > 20 ? 20 : end;

        // The UTF-8 decode is only for the log line; the bytes sent are the raw array.
        String str = "";
        try {
            str = new String(ret, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        SdmHandler.gLogger.putt("*** LeDevice.SendToBLE_B.[L=%d] [service=%d] Data=%s\n",len,reade_write_service,str);

        while (start < len) {
            byte[] mmm = new byte[lll];
            // Copies each slice into its own array, so every ByteBuffer wraps an independent
            // block. The offset and next size are then moved on for the following pass.
            System.arraycopy(ret, start, mmm, 0, lll);
            ByteBuffer barr = ByteBuffer.wrap(mmm);
            start += lll;
            end = len - start;
            lll = end > 20 ? 20 : end;
            SdmHandler.gLogger.putt("*** LeDevice.SendToBLE_B [addr=%s] [l=%d]\n", Address, mmm.length);

            // Write results are not checked here, so every slice is attempted and the method
            // always returns 0. With no detected type, the loop still runs but writes nothing.
            switch (reade_write_service) {
                case 0:
                    mBLEHandler.writeData(Address,
                            "1cce1ea8-bd34-4813-a00a-c76e028fadcb", barr);
                    break;
                case 1:
                    mBLEHandler.writeData(Address,
                            "708346f9-2a8f-4df6-aba8-b94625aede49", barr);
                    break;
                case 2:
                    mBLEHandler.writeData(Address,
                            "cc330a40-fb09-11e1-a84d-0002a5d5c51b", barr);
                    break;
                case 3:
                    mBLEHandler.writeData(Address,
                            "3ab10109-f831-4395-b29d-570977d5bf94", barr);
                    break;
            }
        }

        return 0;
    }
    /// <summary>
    /// Write Mode of Taruconnect
    /// </summary>
    public boolean writeMode(int mode) {
        // Only type 0 has the mode characteristic; any other type returns false without writing.
        if (reade_write_service == 0) {
            byte[] modeTruConnect = new byte[1];
            String strModeName="";

            // Mode 0 is sent as byte 1 and mode 1 as byte 3. Any other mode value falls through
            // the switch and is sent as its own low byte, with an empty name in the log.
            modeTruConnect[0] = (byte)mode;

            switch(mode) {
                case 0://STREAM_MODE:
                    modeTruConnect[0] = 1;
                    strModeName=String.format("STREAM_MODE(%d)",modeTruConnect[0]);
                    break;
                case 1://REMOTE_COMMAND_MODE
                    modeTruConnect[0] = 3;
                    strModeName=String.format("REMOTE_COMMAND_MODE(%d)",modeTruConnect[0]);
                    break;
            }

            ByteBuffer barr = ByteBuffer.wrap(modeTruConnect);

            // The single mode byte goes to the mode characteristic. A result of 0 from the handler
            // is treated as success.
            int nRet=mBLEHandler.writeData(Address, "20b9794f-da1a-4d14-8014-a0fb9cefb2f7", barr);

            SdmHandler.gLogger.putt(String.format("Set mode = %s\n",strModeName),nRet);

            if (nRet==0)
                return true;
        }

        return false;
    }

    /// <summary>
    /// Read Mode of Taruconnect
    /// </summary>
    public void readMode() {
        SdmHandler.gLogger.putt("LeDevice.readMode\n");
        // Uses the type-0 view of the shared handler. The reply is expected as a read or
        // notification on the mode characteristic, which onDataRead forwards with its uuid.
        mBLEHandlerTruconnect.readMode(Address);
    }

    void ReadBatteryLevel() {
        SdmHandler.gLogger.putt("*** LeDevice.ReadBatteryLevel [addr=%s]\n", Address);
        if (mBLEHandler != null) {
            // Requests the standard battery-level characteristic. The answer comes back
            // asynchronously through onDataRead.
            mBLEHandler.readData(Address, "00002a19-0000-1000-8000-00805f9b34fb");
        }
    }

    /**
     * Entry point when service discovery completes: detect the type, and configure only if a known
     * service was found. A -1 result skips ConfigBLEdevice and its startFirstCommand call.
     */
    public void onCharacteristics(ArrayList<ServiceCharacteristic> mGattCharacteristics){
        if (getGattCharacteristics(mGattCharacteristics) >= 0) {
            ConfigBLEdevice();
        }
    }
    public void onDataRead(String deviceUUID, byte[] value) {
        // A null value is only logged and nothing is forwarded.
        if (value == null) {
            SdmHandler.gLogger.putt("LeDevice.onDataRead[%s] TypeOfDevice:%d Data: null [%s]!!!\n", Address, reade_write_service, BLEGattAttributes.lookup(deviceUUID, deviceUUID));
        }else{
            // Builds a space-separated hex dump and a UTF-8 decode of the value, both used only
            // for the log line.
            StringBuilder stringBuilder = new StringBuilder(value.length);
            for (byte byteChar : value)
                stringBuilder.append(String.format("%02X ", byteChar));
            String strStr = "";
            try {
                strStr = new String(value, "UTF-8");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            SdmHandler.gLogger.putt("LeDevice.onDataRead[%s] TypeOfDevice:%d [%s]\nSTRdata:%s\nHEXdata:%s\n", Address, reade_write_service, BLEGattAttributes.lookup(deviceUUID, deviceUUID), strStr, stringBuilder);

            // Routes by detected type: for types 0 to 2 only the listed characteristic uuids reach
            // the callback. Type 3 forwards everything except the battery level, which is handled
            // below.
            switch (reade_write_service) {
                case 0:
                    // Type-0 stream data is passed with an empty uuid, while mode replies keep
                    // their uuid so the receiver can tell the two apart.
                    if (deviceUUID.equals("cacc07ff-ffff-4c48-8fae-a9ef71b75e26")) {//Received data from CHARACTERISTIC_REMOTE_NOTIFY
                        m_iLeDevice.sendBleData(Address, "", value, value.length);
                    }else {
                        if (deviceUUID.equals("20b9794f-da1a-4d14-8014-a0fb9cefb2f7")) {//REMOTE_COMMAND_MODE
                            m_iLeDevice.sendBleData(Address, deviceUUID, value, value.length);
                        }
                    }
                    break;
                case 1://OPTICON_OPN2006
                    if (deviceUUID.equals("720330f4-1db7-4fd7-ae5a-87e5bd942880")) {//Received data
                        m_iLeDevice.sendBleData(Address, "", value, value.length);
                    }
                    break;
                case 2://1862_UHF
                    if (deviceUUID.equals("cc330a40-fb09-11e1-a84d-0002a5d5c51b")) {//Received data
                        // While the device list still marks the device as needing its name, type-2
                        // data is taken as the name reply and not forwarded. ParseBleName1862_UHF
                        // clears that mark once it sees an OK or ERR part.
                        if (devListSingl.getDevice(Address).getNeedBleName()) {
                            ParseBleName1862_UHF(Address, value, value.length);
                        } else {
                            m_iLeDevice.sendBleData(Address, "", value, value.length);
                        }
                    }
                    break;
                case 3:
                    if (deviceUUID.equals("00002a19-0000-1000-8000-00805f9b34fb")) {//Battery_Level_UUID
                    } else {
                        m_iLeDevice.sendBleData(Address, deviceUUID, value, value.length);
                    }
                    break;
            }
            // Battery handling runs after routing, for any type, whenever the battery-level
            // characteristic reports.
            if (deviceUUID.equals("00002a19-0000-1000-8000-00805f9b34fb"))//Battery_Level_UUID
            {
                // For type 3 the first byte is a level code 0 to 6 mapped to a percentage; for
                // example, code 3 gives 50 and codes 5 and 6 both give 100. Any other code leaves
                // mBatteryLevel unchanged, but the current value is still reported.
                if (reade_write_service == 3) {
                    switch (value[0]) {
                        case 0:
                            mBatteryLevel = 0;
                            break;
                        case 1:
                            mBatteryLevel = 10;
                            break;
                        case 2:
                            mBatteryLevel = 25;
                            break;
                        case 3:
                            mBatteryLevel = 50;
                            break;
                        case 4:
                            mBatteryLevel = 75;
                            break;
                        case 5:
                            mBatteryLevel = 100;
                            break;
                        case 6:
                            mBatteryLevel = 100;
                            break;
                    }
                } else {
                    // Other types take the first byte as the level directly. The byte is signed,
                    // so values above 127 come out negative.
                    mBatteryLevel = value[0];
                }
                m_iLeDevice.sendBatteryLevel(Address, mBatteryLevel);
            }
        }
    }

    /// <summary>
    /// Detects the device type from the supported GATT Services/Characteristics.
    /// </summary>
    public int getGattCharacteristics(ArrayList<ServiceCharacteristic> mGattCharacteristics) {
        // The type is reset first, so a null list or a list with no known service returns -1.
        reade_write_service = -1;//none

        if (mGattCharacteristics == null) return reade_write_service;

        // The loop works on a shallow copy of the list, so additions or removals in the caller's
        // list do not disturb the iteration.
        ArrayList<ServiceCharacteristic> cloneGattCharacteristics = (ArrayList<ServiceCharacteristic>) mGattCharacteristics.clone();

        SdmHandler.gLogger.putt("**** getGattCharacteristics[%s]. Count=%d ****\n", Address, cloneGattCharacteristics.size());

        bSERVICE_TRUCONNECT_UUID=false;
        bBattery_Service_UUID=false;
        bSERVICE_OPTICON_OPN2006_UUID=false;
        bSERVICE_1862_UHF_UUID=false;
        bSERVICE_DISTO_UUID=false;

        for (ServiceCharacteristic gcharacteristic : cloneGattCharacteristics) {
            String service_uuid =  gcharacteristic.getService();
            String characteristic_uuid = gcharacteristic.getCharacteristic();
            String strService = String.format("Service:%s\nCharacteristic:%s",
                    BLEGattAttributes.lookup(service_uuid, service_uuid),
                    BLEGattAttributes.lookup(characteristic_uuid, characteristic_uuid)
            );
            SdmHandler.gLogger.putt("%s\n", strService);

            // Each matching service overwrites reade_write_service, so when a device lists several
            // known services, the last one in the list decides the type. The battery service sets
            // only its flag.
            if (service_uuid.equals("175f8f23-a570-49bd-9627-815a6a27de2a")) {//DEFAULT_PROFILE_SERVICE_UUID
                reade_write_service=0;
                bSERVICE_TRUCONNECT_UUID = true;
                SdmHandler.gLogger.putt("**** Found TruConnect Services! [reade_write_service=%d]****\n",reade_write_service);
            } else if (service_uuid.equals("0000180f-0000-1000-8000-00805f9b34fb")) {//BATTERY_SERVICE_UUID
                bBattery_Service_UUID = true;
                SdmHandler.gLogger.putt("**** Found Battery Service! ****\n");
            } else if (service_uuid.equals("46409be5-6967-4557-8e70-784e1e55263b")) {//OPTICON_OPN2006_SERVICE
                reade_write_service=1;
                bSERVICE_OPTICON_OPN2006_UUID = true;
                SdmHandler.gLogger.putt("**** Found OPTICON_OPN2006 Service! ****\n");
            } else if (service_uuid.equals("3a1bc6e0-fb06-11e1-b9c2-0002a5d5c51b")) {//SERVICE_1862_UHF
                reade_write_service=2;
                bSERVICE_1862_UHF_UUID = true;
                SdmHandler.gLogger.putt("**** Found 1862_UHF Service! ****\n");
            } else if (service_uuid.equals("3ab10100-f831-4395-b29d-570977d5bf94")) {//DISTO_SERVICE_UUID
                reade_write_service=3;
                bSERVICE_DISTO_UUID = true;
                SdmHandler.gLogger.putt("**** Found DISTO Service! ****\n");
            }
            // This block only logs. Because it is an else-if chain on flags that stay true for the
            // rest of the loop, once an earlier flag is set, later flags' characteristics are no
            // longer reported.
            if (bSERVICE_TRUCONNECT_UUID)//SERVICE_TRUCONNECT_UUID
            {
                if (characteristic_uuid.equals("20b9794f-da1a-4d14-8014-a0fb9cefb2f7")) {//CHARACTERISTIC_TRUCONNECT_MODE_UUID
                    SdmHandler.gLogger.putt("**** got CHARACTERISTIC_TRUCONNECT_MODE_UUID! ****\n");
                } else if (characteristic_uuid.equals("1cce1ea8-bd34-4813-a00a-c76e028fadcb"))//CHARACTERISTIC_TRUCONNECT_PER_RX_UUID
                {
                    SdmHandler.gLogger.putt("**** got CHARACTERISTIC_TRUCONNECT_PER_RX_UUID! ****\n");
                } else if (characteristic_uuid.equals("cacc07ff-ffff-4c48-8fae-a9ef71b75e26"))//CHARACTERISTIC_TRUCONNECT_PER_TX_UUID
                {
                    SdmHandler.gLogger.putt("**** got CHARACTERISTIC_TRUCONNECT_PER_TX_UUID! ****\n");
                }
            } else if (bBattery_Service_UUID) //BATTERY_SERVICE_UUID
            {
                if (characteristic_uuid.equals("00002a19-0000-1000-8000-00805f9b34fb"))//Battery_Level_UUID
                {
                    SdmHandler.gLogger.putt("**** got Battery_Level_UUID! ****\n");
                }
            } else if (bSERVICE_OPTICON_OPN2006_UUID)//OPTICON_OPN2006_SERVICE
            {
                if (characteristic_uuid.equals("708346f9-2a8f-4df6-aba8-b94625aede49"))//CHARACTERISTIC_OPTICON_OPN2006_WRITE_UUID
                {
                    SdmHandler.gLogger.putt("**** got CHARACTERISTIC_OPTICON_OPN2006_WRITE_UUID! ****\n");
                } else if (characteristic_uuid.equals("720330f4-1db7-4fd7-ae5a-87e5bd942880"))//CHARACTERISTIC_OPTICON_OPN2006_READ_UUID
                {
                    SdmHandler.gLogger.putt("**** got CHARACTERISTIC_OPTICON_OPN2006_READ_UUID! ****\n");
                }
            } else if (bSERVICE_1862_UHF_UUID)//SERVICE_1862_UHF
            {
                if (characteristic_uuid.equals("cc330a40-fb09-11e1-a84d-0002a5d5c51b"))//CHARACTERISTIC_1862_UHF_UUID
                {
                    SdmHandler.gLogger.putt("**** got CHARACTERISTIC_1862_UHF_UUID! ****\n");
                }
            } else if (bSERVICE_DISTO_UUID)//DISTO_SERVICE_UUID
            {
                if (characteristic_uuid.equals("3ab10101-f831-4395-b29d-570977d5bf94")) {//DISTO_CHARACTERISTIC_DISTANCE
                    SdmHandler.gLogger.putt("**** got DISTO_CHARACTERISTIC_DISTANCE! ****\n");
                }
                if (characteristic_uuid.equals("3ab10102-f831-4395-b29d-570977d5bf94")) {//DISTO_CHARACTERISTIC_DISTANCE_DISPLAY_UNIT
                    SdmHandler.gLogger.putt("**** got DISTO_CHARACTERISTIC_DISTANCE_DISPLAY_UNIT! ****\n");
                }
                if (characteristic_uuid.equals("3ab10103-f831-4395-b29d-570977d5bf94")) {//DISTO_CHARACTERISTIC_INCLINATION
                    SdmHandler.gLogger.putt("**** got DISTO_CHARACTERISTIC_INCLINATION! ****\n");
                }
                if (characteristic_uuid.equals("3ab10104-f831-4395-b29d-570977d5bf94")) {//DISTO_CHARACTERISTIC_INCLINATION_DISPLAY_UNIT
                    SdmHandler.gLogger.putt("**** got DISTO_CHARACTERISTIC_INCLINATION_DISPLAY_UNIT! ****\n");
                }
                if (characteristic_uuid.equals("3ab10105-f831-4395-b29d-570977d5bf94")) {//DISTO_CHARACTERISTIC_GEOGRAPHIC_DIRECTION
                    SdmHandler.gLogger.putt("**** got DISTO_CHARACTERISTIC_GEOGRAPHIC_DIRECTION! ****\n");
                }
                if (characteristic_uuid.equals("3ab10106-f831-4395-b29d-570977d5bf94")) {//DISTO_CHARACTERISTIC_GEOGRAPHIC_DIRECTION_DISTPLAY_UNIT
                    SdmHandler.gLogger.putt("**** got DISTO_CHARACTERISTIC_GEOGRAPHIC_DIRECTION_DISTPLAY_UNIT! ****\n");
                }
                if (characteristic_uuid.equals("3ab10107-f831-4395-b29d-570977d5bf94")) {//DISTO_CHARACTERISTIC_HORIZONTAL_INCLINE
                    SdmHandler.gLogger.putt("**** got DISTO_CHARACTERISTIC_HORIZONTAL_INCLINE! ****\n");
                }
                if (characteristic_uuid.equals("3ab10108-f831-4395-b29d-570977d5bf94")) {//DISTO_CHARACTERISTIC_VERTICAL_INCLINE
                    SdmHandler.gLogger.putt("**** got DISTO_CHARACTERISTIC_VERTICAL_INCLINE! ****\n");
                }
                if (characteristic_uuid.equals("3ab10109-f831-4395-b29d-570977d5bf94")) {//DISTO_CHARACTERISTIC_COMMAND
                    SdmHandler.gLogger.putt("**** got DISTO_CHARACTERISTIC_COMMAND! ****\n");
                }
                if (characteristic_uuid.equals("3ab1010A-f831-4395-b29d-570977d5bf94")) {//DISTO_CHARACTERISTIC_STATE_RESPONSE
                    SdmHandler.gLogger.putt("**** got DISTO_CHARACTERISTIC_STATE_RESPONSE! ****\n");
                }
            }
        }
        // The return value is the same as the field it was stored in, and onCharacteristics tests
        // it for >= 0.
        SdmHandler.gLogger.putt("type_service: %d\n",reade_write_service);
        return reade_write_service;
    }

    /// <summary>
    /// Configure Bluetooth devices after connect Bluetooth device
    /// </summary>
    public void ConfigBLEdevice() {
        // Assumes the device list already has an entry for this address, since getNeedBleName is
        // called on the result directly.
        boolean bNeedBleName= devListSingl.getDevice(Address).getNeedBleName();
        SdmHandler.gLogger.putt("ConfigBLEdevice [%s] NeedBleName:%B type_service:%d\n", Address, bNeedBleName, reade_write_service);
        switch (reade_write_service) {
            case 0:
                mBLEHandler.setNotify(Address, "cacc07ff-ffff-4c48-8fae-a9ef71b75e26", true);//CHARACTERISTIC_TRUCONNECT_PER_TX_UUID
                mBLEHandler.setNotify(Address, "20b9794f-da1a-4d14-8014-a0fb9cefb2f7", true);//CHARACTERISTIC_TRUCONNECT_MODE_UUID
                mBLEHandler.setNotify(Address, "00002a19-0000-1000-8000-00805f9b34fb", true);//Battery_Level_UUID
                // For type 0 the name is requested only after a 300 ms delay, so that the three
                // setNotify requests above can finish first.
                if (bNeedBleName) {
                    // Wait for finish of setNotify(300ms)
                    Handler handler = new Handler();
                    Runnable sss = new Runnable() {
                        @Override
                        public void run() {
                            SdmHandler.gLogger.putt("ConfigBLEdevice.postDelayed.run(). Wait for finish of setNotify(300ms). Then start getTruBleName\n");
                            mBLEHandlerTruconnect.getTruBleName(Address);
                        }
                    };
                    // new Handler() binds to the calling thread's Looper, so this method must run
                    // on a thread that has one, such as the main thread. The runnable then runs on
                    // that thread.
                    handler.postDelayed(sss, 300);
                }
                break;
            case 1://OPTICON_OPN2006
                mBLEHandler.setNotify(Address, "720330f4-1db7-4fd7-ae5a-87e5bd942880", true);//CHARACTERISTIC_OPTICON_OPN2006_READ_UUID
                mBLEHandler.setNotify(Address, "00002a19-0000-1000-8000-00805f9b34fb", true);//Battery_Level_UUID
                bNeedBleName = false;
                break;
            case 2://1862_UHF
                mBLEHandler.setNotify(Address, "cc330a40-fb09-11e1-a84d-0002a5d5c51b", true);//CHARACTERISTIC_1862_UHF_UUID
                // For type 2 the name is read by sending a text command through writeData.
                // onBleName1862 is told with code 1 that the request is out, and the reply arrives
                // through onDataRead.
                if (bNeedBleName) {
                    writeData("#@usr_memrd=0,64");
                    // The need-name mark is left set here; it is cleared only when
                    // ParseBleName1862_UHF handles the reply.
                    m_iLeDevice.onBleName1862(Address,1,null);
                }
                break;
            case 3://DISTO
                mBLEHandler.setNotify(Address, "3ab10101-f831-4395-b29d-570977d5bf94", true);//DISTO_CHARACTERISTIC_DISTANCE
                mBLEHandler.setNotify(Address, "00002a19-0000-1000-8000-00805f9b34fb", true);//Battery_Level_UUID
                mBLEHandler.readData(Address, "00002a19-0000-1000-8000-00805f9b34fb");//Battery_Level_UUID
                // Type 3 also asks for an immediate battery read, so a level is reported without
                // waiting for a notification.
                mBLEHandler.readData(Address, "3ab1010C-f831-4395-b29d-570977d5bf94");
                bNeedBleName = false;
                break;
        }
        // When a name fetch was started, the first command is not started here. Types 1 and 3
        // force bNeedBleName to false, so they always start it after 500 ms. With no detected
        // type, the flag from the device list decides.
        if (!bNeedBleName) {
            m_iLeDevice.startFirstCommand(Address, 500, false);
        }

        bConfig = true;
    }
    /**
     * Parses a type-2 name reply. It trims the buffer at the first zero byte, or at a run of
     * trailing 0xFF bytes, and splits it into lines on carriage returns. Each line is then
     * classified by its first comma field.
     */
    void ParseBleName1862_UHF(String addr, byte[] bdata, int len) {//"#@usr_memrd=0,64\r" + bname + "\r" or "ERR,14\r\n"
        SdmHandler.gLogger.putt("LeDevice.ParseBleName1862_UHF [l=%d]\n", len);
        String ddd = "";
        for (int i = 0; i < bdata.length; i++) {
            ddd += String.format(" %02X", (byte) (bdata[i] & 0xFF));
        }
        SdmHandler.gLogger.putt("Data:%s\n",ddd);
        int indNull = -1;//"00"  в случае ERR приходит "ERR,14\r\n" - 8 байт

        // Only the first len bytes are searched; indNull stays -1 when there is no zero byte.
        for (int i = 0; i < len; i++) {
            if (bdata[i] == 0) {
                indNull= i;
                break;
            }
        }

        int cntFF = 0;
        int indFF;

        // With no zero byte, trailing 0xFF bytes are counted from the end. indFF stops on the last
        // byte that is not 0xFF, or at -1 if every byte is 0xFF.
        if (indNull == -1){
            // count trailing 0xFF bytes; indFF ends at the last non-0xFF byte
            for (indFF = len-1; indFF >=0; indFF--){
                int k=bdata[indFF] & 0xFF;
                if (k==255){
                    cntFF++;
                }else{
                    break;
                }
            }
            if (cntFF>0){
                // The first trailing 0xFF byte is overwritten with a zero.
                bdata[len - cntFF] = (byte)0;
                }
            // The second hex dump is appended to the first, so this log line shows the buffer
            // before and after the change.
            if (cntFF>0) {
                for (int j = 0; j < bdata.length; j++) {
                    ddd += String.format(" %02X", (byte) (bdata[j] & 0xFF));
                }
                SdmHandler.gLogger.putt("Updated Data[cntFF=%d]:%s\n",cntFF,ddd);
            }else
            {
                // With no zero and no 0xFF padding, indFF becomes -1, and the whole buffer is
                // decoded below.
                indFF= indNull;
            }
        } else {
            indFF = indNull;
        }

        if (bdata != null && len > 0) {
            String strDATA = "";
            // indFF bytes are copied, which ends the string just before index indFF. For example,
            // "OK,name\r" followed by a zero byte gives indFF 8 and the string "OK,name\r". With
            // 0xFF padding, the byte at indFF is itself dropped. An index of 0 or -1 decodes the
            // whole array instead.
            if (indFF>0) {
                byte[] mmm = new byte[indFF];
                System.arraycopy(bdata, 0, mmm, 0, indFF);
                // Decodes with the platform's default charset, unlike the UTF-8 decodes used for
                // logging elsewhere.
                strDATA = new String(mmm);
            }else{
                strDATA = new String(bdata);
            }
            SdmHandler.gLogger.putt("LeDevice.ParseBleName1862_UHF[indNull=%d]: %s\n" , indFF , strDATA);

            int cnt = strDATA.indexOf("\r");
            // The string is parsed only if it has a carriage return after its first character, or
            // the packet is longer than 64 bytes. Otherwise the packet is ignored and the
            // need-name mark stays set.
            if (cnt > 0 || (len > 64)) {
                // String.split drops trailing empty strings, so "OK,name\r" gives the single part
                // "OK,name".
                String[] parts = strDATA.split("\r");
                for (int i = 0; i < parts.length; i++) {
                    // Continuing the example, "OK,name" splits into "OK" and "name". Any part
                    // whose first field is not OK, case-insensitively, goes to the failure branch.
                    String[] lines = parts[i].split(",");//"OK" or "ERR"
                    if (lines[0] != null && lines[0].equalsIgnoreCase("OK")) {//The reading was successful
                        SioDevice dd = devListSingl.getDevice(addr);
                        // On success, the need-name mark is cleared through SioDeviceAccessorBle.
                        // Later type-2 data is then forwarded in onDataRead and not parsed here.
                        SioDeviceAccessorBle.getDevice().setNeedBleName(dd, false);
                        if (lines.length > 1 && lines[1] != null) {//"OK,bname"
                            String bleName = lines[1];

                            SdmHandler.gLogger.putt("--- Data of READ_BLE_NAME: %s\n", lines[1]);

                            String strBLEName="";
                            int strLEN = bleName.length();
                            // Removes as many characters from the end of the name as there were
                            // trailing 0xFF bytes. If the name is no longer than that count,
                            // strBLEName stays empty.
                            if (strLEN>cntFF)
                                strBLEName = bleName.substring(0,strLEN-cntFF);

                            SdmHandler.gLogger.putt("--- strBLEName=%s\n",strBLEName);

                            SdmHandler.gLogger.putt("LeDevice.ParseBleName1862_UHF blename[%d]: %s\n" ,strBLEName.length(), strBLEName);

                            // Reports the name with code 4, with any carriage returns removed,
                            // then code 6. With the example above, the callbacks are (addr, 4,
                            // "name") and (addr, 6, null).
                            m_iLeDevice.onBleName1862(addr, 4, strBLEName.replace("\r", ""));
                            m_iLeDevice.onBleName1862(addr, 6, null);
                        }
                    } else {//ERR
                        // Failure also clears the need-name mark, so a failed read is not retried
                        // by onDataRead. Each non-OK part reports code 0 and then 6.
                        SioDevice dd = devListSingl.getDevice(addr);
                        SioDeviceAccessorBle.getDevice().setNeedBleName(dd, false);
                        if (lines[0].startsWith("ERR")) {//The reading was error
                            if (lines[1] != null) {//"ERR,14"
                                SdmHandler.gLogger.putt("LeDevice.ParseBleName1862_UHF ERR: %s\n" , lines[1]);
                            }
                        }
                        SdmHandler.gLogger.putt("LeDevice.ParseBleName1862_UHF: ERR\n");
                        m_iLeDevice.onBleName1862(addr, 0, null);
                        m_iLeDevice.onBleName1862(addr, 6, null);
                    }
                }
            }
        }
    }

    /**
     * Stores a state value for the owner. This class never reads State itself; it is only set here
     * and returned by getState.
     */
    public void setState(int state){
        State=state;
    }

    public int getState(){
        return State;
    }

    public int getBatteryLevel(){
        return mBatteryLevel;
    }

}
