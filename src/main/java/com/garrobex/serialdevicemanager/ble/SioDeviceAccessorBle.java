/*
 * Declares the accessor the BLE code uses to reach a SioDevice's fields. Loading this class forces
 * SioDevice to initialize, and the existing comment says that is where the implementation
 * registers itself through setDevice. Any caller of getDevice therefore depends on that
 * registration having run first. Every abstract method takes the device it acts on as its first
 * argument.
 */
package com.garrobex.serialdevicemanager.ble;

import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.ble.LeDevice;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;

/**
 * The BLE side (ble.BleHandler, LeDevice) of the SioDevice accessor.
 * Gives this package access to SioDevice internals, as SioDeviceAccessor does: one
 * implementation is registered once with setDevice and fetched with getDevice.
 */
public abstract class SioDeviceAccessorBle {
    /**
     * volatile, so a thread calling getDevice sees the accessor written by the thread that ran
     * setDevice.
     */
    private static volatile SioDeviceAccessorBle DEFAULT;
    // Loads and initializes SioDevice, which registers the implementation
    private static final Class<?> INIT_API_CLASS = loadClass(SioDevice.class.getName());

    /**
     * Reads the field once into a local, so the null check and the return use the same value. When
     * nothing is registered it throws IllegalStateException, and the message then ends in null.
     */
    public static SioDeviceAccessorBle getDevice() {
        SioDeviceAccessorBle accessor = DEFAULT;
        if (accessor == null)
            throw new IllegalStateException("Something is wrong: " + accessor);
        return accessor;
    }

    /**
     * A second registration throws IllegalStateException, leaving the first accessor in place.
     */
    public static void setDevice(SioDeviceAccessorBle accessor) {
        if (DEFAULT != null)
            throw new IllegalStateException();
        DEFAULT = accessor;
    }

    /**
     * Class.forName with initialize set to true runs SioDevice's static initializers. Any failure
     * is rethrown as a RuntimeException, which escapes this class's static initializer, so this
     * class then fails to initialize.
     */
    private static Class<?> loadClass(String className) {
        try {
            return Class.forName(className, true, SioDeviceAccessorBle.class.getClassLoader());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a new SioDevice through the registered implementation.
     */
    public abstract SioDevice newSioDevice();

    /**
     * Some fields have only a setter here, for example name, address, serial number, state and
     * RSSI. Others, such as the need-BLE-name flag and the tag ID, come in get/set pairs.
     */
    protected abstract void setDeviceName(SioDevice sioDevice, String name);

    protected abstract void setDeviceAddr(SioDevice sioDevice, String addr);

    protected abstract void setDeviceSN(SioDevice sioDevice, String sn);

    protected abstract void setDeviceState(SioDevice sioDevice, int state);

    protected abstract void setDeviceType(SioDevice sioDevice, int dev_type);

    protected abstract void setBLEtype(SioDevice sioDevice, int type);

    protected abstract void setBleName(SioDevice sioDevice, String ble_name);

    protected abstract void setRSSI(SioDevice sioDevice, int rssi);

    protected abstract void setScannerParams(SioDevice sioDevice, ScannerParams scan_params);

    protected abstract void setNeedBleName(SioDevice sioDevice, boolean flag);

    protected abstract boolean getNeedBleName(SioDevice sioDevice);

    protected abstract void setScannerOptionOpened(SioDevice sioDevice, boolean flag);

    protected abstract boolean getScannerOptionOpened(SioDevice sioDevice);

    protected abstract void setActive(SioDevice sioDevice, boolean flag);

    protected abstract boolean getActive(SioDevice sioDevice);

    protected abstract void setTagID(SioDevice sioDevice, String TagID);

    protected abstract String getTagID(SioDevice sioDevice);

    protected abstract void setBleDevice(SioDevice sioDevice, LeDevice dev);

    protected abstract LeDevice getBleDevice(SioDevice sioDevice);

    protected abstract void setSecureToken(SioDevice sioDevice, String token);

    protected abstract String getSecureToken(SioDevice sioDevice);

    protected abstract void setRawMode(SioDevice sioDevice, boolean flag);

    protected abstract boolean getRawMode(SioDevice sioDevice);

    protected abstract void setBattLevel(SioDevice sioDevice, int batt);

    protected abstract void setScans(SioDevice sioDevice, long scans);

    protected abstract void setConnectTime(SioDevice sioDevice, long time);

    protected abstract void setConnectTimeForCompare(SioDevice sioDevice, long time);

    protected abstract void setDiscoverTime(SioDevice sioDevice, long last_time);

    /**
     * The count of failed BLE name reads has both a setter and a getter, so the BLE code can read
     * the count and store it back changed.
     */
    protected abstract void setReadBleNameFailed(SioDevice sioDevice, int num);

    protected abstract int getReadBleNameFailed(SioDevice sioDevice);

    /**
     * Takes no value and only marks the device; this accessor offers no way to clear the mark.
     */
    protected abstract void setSetupDone(SioDevice sioDevice);

    /**
     * A separate setter from setDeviceType and setBLEtype, each taking its own int.
     */
    protected abstract void setBtDeviceType(SioDevice sioDevice, int type);
}
