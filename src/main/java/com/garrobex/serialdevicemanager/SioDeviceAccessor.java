/*
 * Holds one process-wide implementation that reads and writes SioDevice fields through protected
 * abstract methods, registered once with setDevice and fetched with getDevice. Loading this class
 * first forces SioDevice to load and run its static initialization, so whatever that
 * initialization sets up is in place before the accessor is used.
 */
package com.garrobex.serialdevicemanager;

import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.ble.LeDevice;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;

public abstract class SioDeviceAccessor {
    /**
     * The single registered accessor; volatile, so a value written by setDevice on one thread is
     * seen by getDevice on any other.
     */
    private static volatile SioDeviceAccessor DEFAULT;
    // Loads and initializes SioDevice when this class is first used
    private static final Class<?> INIT_API_CLASS = loadClass(SioDevice.class.getName());

    /**
     * Callers need setDevice to have run first; while nothing is registered this throws
     * IllegalStateException instead of returning null.
     */
    public static SioDeviceAccessor getDevice() {
        SioDeviceAccessor accessor = DEFAULT;
        if (accessor == null)
            throw new IllegalStateException("Something is wrong: " + accessor);
        return accessor;
    }

    /**
     * Set-once: any second call throws, even with the same instance, while passing null when
     * nothing is set leaves the slot empty and allows a later call.
     */
    public static void setDevice(SioDeviceAccessor accessor) {
        if (DEFAULT != null)
            throw new IllegalStateException();
        DEFAULT = accessor;
    }

    /**
     * Failures such as ClassNotFoundException are wrapped in RuntimeException, so during static
     * setup of INIT_API_CLASS they surface as an ExceptionInInitializerError for the first user of
     * this class.
     */
    private static Class<?> loadClass(String className) {
        try {
            return Class.forName(className, true, SioDeviceAccessor.class.getClassLoader());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The abstract methods are protected, so only subclasses and this package can reach the
     * SioDevice fields they expose.
     */
    protected abstract void setSecureToken(SioDevice device, String token);

    protected abstract String getSecureToken(SioDevice device);

    protected abstract void setDeviceName(SioDevice device, String name);

    protected abstract void setConnectTime(SioDevice device, long time);

    protected abstract void setConnectTimeForCompare(SioDevice device, long time);

    protected abstract void setBLEtype(SioDevice device, int bleType);

    protected abstract void setBleName(SioDevice device, String bleName);

    protected abstract void setTagID(SioDevice device, String tagId);

    protected abstract void setBtDeviceType(SioDevice device, int type);

    protected abstract void setDeviceType(SioDevice device, int type);

    protected abstract void setDeviceAddr(SioDevice device, String address);

    protected abstract void setDeviceSN(SioDevice device, String serialNumber);

    protected abstract void setDeviceState(SioDevice device, int state);

    protected abstract void setScannerOptionOpened(SioDevice device, boolean opened);

    protected abstract void setScannerParams(SioDevice device, ScannerParams params);

    protected abstract void setSetupDone(SioDevice device);

    protected abstract void setRawMode(SioDevice device, boolean rawMode);

    protected abstract void setBattLevel(SioDevice device, int level);

    protected abstract void setRSSI(SioDevice device, int rssi);

    protected abstract void setScans(SioDevice device, long scans);

    protected abstract void setDiscoverTime(SioDevice device, long time);

    protected abstract void setNeedBleName(SioDevice device, boolean needBleName);

    protected abstract void setReadBleNameFailed(SioDevice device, int readCount);

    protected abstract void setActive(SioDevice device, boolean active);

    protected abstract void setBleDevice(SioDevice device, LeDevice leDevice);

    protected abstract String getTagID(SioDevice device);

    protected abstract boolean getRawMode(SioDevice device);

    protected abstract LeDevice getBleDevice(SioDevice device);

    protected abstract boolean getNeedBleName(SioDevice device);

    protected abstract int getReadBleNameFailed(SioDevice device);

    protected abstract boolean getActive(SioDevice device);

    /**
     * Factory for SioDevice instances, leaving construction to the registered implementation.
     */
    protected abstract SioDevice newSioDevice();

    protected abstract boolean getScannerOptionOpened(SioDevice device);
}
