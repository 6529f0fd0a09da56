/*
 * Gives a UsbDevice's system name, which serves as its lookup key, and an address built from its
 * decimal IDs, e.g. PID 8 and VID 9 give PID:8, a newline, VID:9.
 */
package com.garrobex.siousblib;

import android.annotation.TargetApi;
import android.hardware.usb.UsbDevice;

@TargetApi(12)
public class SioUSBUtils {
    static public String getUSBDeviceName(UsbDevice device)
    {
        return  device.getDeviceName();
    }

    static public String getUSBDeviceAddress(UsbDevice device)
    {
        String result = "PID:" + device.getProductId() + "\nVID:" + device.getVendorId();
        return result;
    }
}
