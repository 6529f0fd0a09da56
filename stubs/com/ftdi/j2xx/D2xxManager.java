/*
 * Stand-in for FTDI's D2xx driver library (a device vendor's code that no registry serves).
 * It recognises FTDI devices by FTDI's USB vendor id and hands out one FT_Device per USB device,
 * whose far end a test or a run plays through FT_Device.deviceSends / deviceReceived.
 */
package com.ftdi.j2xx;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Map;

public class D2xxManager {
    /** FTDI's USB vendor id. */
    static final int FTDI_VENDOR_ID = 0x0403;

    private static D2xxManager instance;
    private final Map<String, FT_Device> devices = new HashMap<>();

    public static class D2xxException extends Exception {
        public D2xxException(String message) {
            super(message);
        }
    }

    public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
        if (context == null) {
            throw new D2xxException("no context");
        }
        if (instance == null) {
            instance = new D2xxManager();
        }
        return instance;
    }

    /** @return how many FTDI devices are attached */
    public int createDeviceInfoList(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        int count = 0;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (isFtDevice(device)) {
                count++;
            }
        }
        return count;
    }

    public boolean isFtDevice(UsbDevice device) {
        return device != null && device.getVendorId() == FTDI_VENDOR_ID;
    }

    public synchronized FT_Device openByUsbDevice(Context context, UsbDevice device) {
        if (!isFtDevice(device)) {
            return null;
        }
        FT_Device ftDevice = devices.get(device.getDeviceName());
        if (ftDevice == null) {
            ftDevice = new FT_Device();
            devices.put(device.getDeviceName(), ftDevice);
        }
        ftDevice.open = true;
        return ftDevice;
    }
}
