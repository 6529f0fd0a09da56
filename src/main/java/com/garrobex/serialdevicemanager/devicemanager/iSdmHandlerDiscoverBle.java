package com.garrobex.serialdevicemanager.devicemanager;

/**
 * Discovery of Bluetooth LE devices, reported through iSdmCallbacksDiscoverBle.
 */
public interface iSdmHandlerDiscoverBle {
    void setCallbacksDiscoverBLE(iSdmCallbacksDiscoverBle cb);

    boolean isScanningBLE();

    boolean startDiscoverBLE();

    boolean startDiscoverBLE(long timeout_ms);

    boolean stopDiscoverBLE();
}
