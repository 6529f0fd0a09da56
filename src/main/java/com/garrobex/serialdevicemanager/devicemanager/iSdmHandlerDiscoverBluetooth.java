package com.garrobex.serialdevicemanager.devicemanager;

import android.content.Context;

/**
 * Discovery of classic and LE Bluetooth devices together, reported through
 * iSdmCallbackDiscoverBluetooth.
 */
public interface iSdmHandlerDiscoverBluetooth {
    boolean isScanningBluetooth();

    int startDiscoverBluetooth(Context cnt, iSdmCallbackDiscoverBluetooth cb);

    int startDiscoverBluetooth(Context cnt, int device_type, iSdmCallbackDiscoverBluetooth cb);

    void stopDiscoverBluetooth();
}
