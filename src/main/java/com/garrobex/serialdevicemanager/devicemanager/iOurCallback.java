package com.garrobex.serialdevicemanager.devicemanager;

/**
 * Variables a scanner publishes (battery level, serial number, ...) as an XML value for a key,
 * passed on to a client that takes them besides iSdmCallbacks.
 */
public interface iOurCallback {
    void MgapPushVariable(String uri, String XML, String appKey);
}
