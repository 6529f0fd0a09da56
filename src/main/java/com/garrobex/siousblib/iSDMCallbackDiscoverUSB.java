package com.garrobex.siousblib;

import android.hardware.usb.UsbDevice;

/**
 * USB serial devices attached to or detached from the handheld.
 */
public interface iSDMCallbackDiscoverUSB {
    void onFoundUSBDevice(UsbDevice device);

    void onLostUSBDevice(UsbDevice device);
}
