/*
 * Declares the accessor the SPP code uses to reach a SioDevice's fields. Its abstract methods
 * include every one that SioDeviceAccessorBle declares. On top of those it adds the per-device
 * timers and their tasks, the stream-monitor state, the old device type, the BT-mode state-change
 * step and the low-battery notice flag. Loading this class initializes SioDevice, which per the
 * existing comment registers the implementation, so getDevice only works once that has happened.
 * Each method takes the device it acts on as its first argument.
 */
package com.garrobex.serialdevicemanager.bluetoothspp;

import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.ble.LeDevice;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The SPP side (bluetoothspp.DeviceHandler) of the SioDevice accessor.
 * Gives this package access to SioDevice internals, as SioDeviceAccessor does: one
 * implementation is registered once with setDevice and fetched with getDevice.
 */
public abstract class SioDeviceAccessorSpp {
    /**
     * volatile, so the accessor stored by setDevice on one thread is visible to getDevice on
     * another.
     */
    private static volatile SioDeviceAccessorSpp DEFAULT;
    // Loads and initializes SioDevice, which registers the implementation
    private static final Class<?> INIT_API_CLASS = loadClass(SioDevice.class.getName());

    /**
     * The field is copied to a local and checked once. With no registration it throws
     * IllegalStateException, whose message then ends in null.
     */
    public static SioDeviceAccessorSpp getDevice() {
        SioDeviceAccessorSpp accessor = DEFAULT;
        if (accessor == null)
            throw new IllegalStateException("Something is wrong: " + accessor);
        return accessor;
    }

    /**
     * Registration is allowed once; any later call throws IllegalStateException and keeps the
     * first accessor.
     */
    public static void setDevice(SioDeviceAccessorSpp accessor) {
        if (DEFAULT != null)
            throw new IllegalStateException();
        DEFAULT = accessor;
    }

    /**
     * Initializing SioDevice through Class.forName runs its static code. A failure comes out as a
     * RuntimeException from this class's static initializer, so this class cannot initialize.
     */
    private static Class<?> loadClass(String className) {
        try {
            return Class.forName(className, true, SioDeviceAccessorSpp.class.getClassLoader());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a new SioDevice through the registered implementation.
     */
    public abstract SioDevice newSioDevice();

    /**
     * Name, address, serial number, state and types have only setters here. Flags and values the
     * SPP code must read back come in get/set pairs.
     */
    protected abstract void setDeviceName(SioDevice sioDevice, String name);

    protected abstract void setDeviceAddr(SioDevice sioDevice, String addr);

    protected abstract void setDeviceSN(SioDevice sioDevice, String sn);

    protected abstract void setDeviceState(SioDevice sioDevice, int state);

    protected abstract void setDeviceType(SioDevice sioDevice, int type);

    protected abstract void setBLEtype(SioDevice sioDevice, int ble_type);

    protected abstract void setBleName(SioDevice sioDevice, String ble_name);

    protected abstract void setRSSI(SioDevice sioDevice, int rssi);

    protected abstract void setScannerParams(SioDevice sioDevice, ScannerParams scannerParams);

    protected abstract void setNeedBleName(SioDevice sioDevice, boolean needBleName);

    protected abstract boolean getNeedBleName(SioDevice sioDevice);

    protected abstract void setScannerOptionOpened(SioDevice sioDevice, boolean opened);

    protected abstract boolean getScannerOptionOpened(SioDevice sioDevice);

    protected abstract void setActive(SioDevice sioDevice, boolean active);

    protected abstract boolean getActive(SioDevice sioDevice);

    protected abstract void setTagID(SioDevice sioDevice, String tagID);

    protected abstract String getTagID(SioDevice sioDevice);

    protected abstract void setBleDevice(SioDevice sioDevice, LeDevice leDevice);

    protected abstract LeDevice getBleDevice(SioDevice sioDevice);

    /**
     * The first timer, the auto-reconnect timer and the stream monitor each keep their Timer and
     * their TimerTask as two separate fields of the device, set and read through separate methods.
     */
    protected abstract void setTimerFirst(SioDevice sioDevice, Timer timer);

    protected abstract Timer getTimerFirst(SioDevice sioDevice);

    protected abstract void setTaskTimer(SioDevice sioDevice, TimerTask taskTimer);

    protected abstract TimerTask getTaskTimer(SioDevice sioDevice);

    protected abstract void setTimerAutoReconnect(SioDevice sioDevice, Timer timerAutoReconnect);

    protected abstract Timer getTimerAutoReconnect(SioDevice sioDevice);

    protected abstract void setTaskAutoReconnect(SioDevice sioDevice, TimerTask taskAutoReconnect);

    protected abstract TimerTask getTaskAutoReconnect(SioDevice sioDevice);

    protected abstract void setSecureToken(SioDevice sioDevice, String secureToken);

    protected abstract String getSecureToken(SioDevice sioDevice);

    protected abstract void setRawMode(SioDevice sioDevice, boolean rawMode);

    protected abstract boolean getRawMode(SioDevice sioDevice);

    protected abstract void setBattLevel(SioDevice sioDevice, int battLevel);

    protected abstract void setScans(SioDevice sioDevice, long scansValue);

    protected abstract void setConnectTime(SioDevice sioDevice, long connTime);

    protected abstract void setConnectTimeForCompare(SioDevice sioDevice, long connTime);

    protected abstract void setDiscoverTime(SioDevice sioDevice, long discoverTime);

    protected abstract void setTimerStreamMonitor(SioDevice sioDevice, Timer timerStreamMonitoring);

    protected abstract Timer getTimerStreamMonitor(SioDevice sioDevice);

    protected abstract void setTaskStreamMonitor(SioDevice sioDevice, TimerTask streamMonitoringTask);

    protected abstract TimerTask getTaskStreamMonitor(SioDevice sioDevice);

    /**
     * The stream monitor's state is a plain int, stored next to its Timer and TimerTask.
     */
    protected abstract void setStreamMonitorState(SioDevice sioDevice, int streamMonitorState);

    protected abstract int getStreamMonitorState(SioDevice sioDevice);

    /**
     * The failed BLE name read count can be read and written, so the SPP code can update it.
     */
    protected abstract void setReadBleNameFailed(SioDevice sioDevice, int readBleNameFailed);

    protected abstract int getReadBleNameFailed(SioDevice sioDevice);

    /**
     * Takes no value and only marks the device; this accessor offers no way to unmark it.
     */
    protected abstract void setSetupDone(SioDevice sioDevice);

    protected abstract void setBtDeviceType(SioDevice sioDevice, int type);

    /**
     * The old device type is read through geOldDeviceType, the getter of this pair.
     */
    protected abstract void setOldDeviceType(SioDevice sioDevice, int type);

    protected abstract int geOldDeviceType(SioDevice sioDevice);

    /**
     * An int state kept on the device, with a getter, so the step can be read later.
     */
    protected abstract void setStateChangeBtModeProc(SioDevice sioDevice, int state);

    protected abstract int getStateChangeBtModeProc(SioDevice sioDevice);

    /**
     * A per-device flag with its own getter.
     */
    protected abstract void setNeedLowBatteryNotif(SioDevice sioDevice, boolean needLowBatteryNotif);

    protected abstract boolean getNeedLowBatteryNotif(SioDevice sioDevice);
}
