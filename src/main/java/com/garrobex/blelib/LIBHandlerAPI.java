package com.garrobex.blelib;

import android.content.Context;

import com.garrobex.loggerlib.Logger;

import java.nio.ByteBuffer;

/**============================================================================
 * Name        : LIBHandlerAPI.java
 * ============================================================================
 * Description :
 * This interface contains all methods which can be invoked from the outside
 * of this library
 * ============================================================================*/
public interface LIBHandlerAPI {

    /**
     * connect GATT
     * @param bleAddress - Address of the BLE - device
     * @param forceReconnect - if false do not connect if connection exists
     * @return error code
     */
    int connect(String bleAddress, boolean forceReconnect);

    /**
     * disconnect GATT
     * @param bleAddress - address of BLE - device
     * @param removeFromConnectionList - if true connection is removed from list
     * @return error code
     */
    int disconnect(String bleAddress, boolean removeFromConnectionList);

    /**
     * Command to set/clear the Notification flag which then receives BLE messages
     * (examples for: RFID UHF scanner messages, Batterie charge level, .... )
     * @param bleAddress - Address of BLE device
     * @param strCharteristic - Characteristic to set the notification on
     * @param bEnable - enable signaling
     * @return errorCode;
     */
    int setNotify(String bleAddress, String strCharteristic, boolean bEnable);

    /**
     * Writes BLE Characteristic
     * @param bleAddress - Address of the BLE device
     * @param sCharacteristic - Characteristic
     * @param strData - Command String
     * @return error code, int.
     */
    int writeData(String bleAddress, String sCharacteristic, String strData);

    /**
     * Write BLE characteristic
     * @param bleAddress - Address of the BLE - device
     * @param sCharacteristic - characteristic to write to
     * @param data - data byte array
     * @return error code, int.
     */
    int writeData(String bleAddress, String sCharacteristic, ByteBuffer data);

    /**
     * Read BLE characteristic
     * @param bleAddress - Address BLE device
     * @param sCharacteristic - Characteristic
     * @return error code, int.
     */
    int readData(String bleAddress, String sCharacteristic);

    /**
     * Register a Listener - Callbacks Object with its Callbacks - Methods
     * @param callbacks - callbacks to be registered
     */
    void SetCallbacks(LIBCallbacks callbacks);


    /**
     * Unregister a Listener - Callbacks Object - if it doesn't want to be informed anymore
     * @param callbacks - callbacks to unregister
     */
    void UnregisterCallbacks(LIBCallbacks callbacks);

    /**
     * Initialise the library
     * @param context get the context from the app. In this case from the BLE service.
     * @return error code, int.
     */
    int init(Context context);

    /**
     * Deinitialse the lib. Needs to be called as soon as the lib is no longer used.
     */
    void deinit();

    /**
     * set Auto Connect todo find out if (bool) AutoConnect is needed at all --> see: BluetoothGatt.connectGatt for details
     * @param bleAddress - Address of the BLE device
     * @param enable - enable auto connect
     */
    void setAutoConnect(String bleAddress, boolean enable);

    /**
     * Set the BLE lib logger
     * @param logger - logger to use
     */
    public void setLogger(Logger logger);
}
