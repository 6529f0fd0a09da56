/*
 * Declares what the library reports back to its client: service binding, each device's connection
 * status, errors, discovered characteristics, reads, writes, notifications and name lookups, most
 * keyed by the device address.
 */
package com.garrobex.blelib;

import java.util.ArrayList;

/**============================================================================
 * Name        : LIBCallbacks.java
 * ============================================================================
 * Description :
 * Events of the library to its client, delivered on the UI thread.
 * ============================================================================*/
public interface LIBCallbacks {

    void RegistredInService();

    void onBLEServiceConnected();

    void onBLEServiceDisConnected();

    void onConnectionStatus(String Addr, String devName, int status);

    void onError(String Addr, int error, String text);

    /**
     * Gives each characteristic found on the device, paired with its service UUID.
     */
    void onCharacteristics(String Addr, ArrayList<ServiceCharacteristic> ServiceCharacteristicsList);

    void onDataRead(String Addr, String UUIDCharacteristics, byte[] data);

    void onDataWrite(String Addr, String UUIDCharacteristics);

    /**
     * Carries the steps started by LIBHandlerAPItruconnect.getTruBleName.
     */
    void onTruBleName(String Addr, int status, String name);

    void onNotification(String status_description, int extra1, ArrayList<DeviceSerializable> extra2);

    void onBleName1862(String Addr, int status, String name);
}
