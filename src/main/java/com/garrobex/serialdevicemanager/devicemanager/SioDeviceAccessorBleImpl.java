/*
 * Bridges the accessor base class SioDeviceAccessorBle to SioDevice: it lives in SioDevice's
 * package so it can call the package-private setters, and SioDevice's static block registers one
 * instance. Each method forwards one call to the matching SioDevice method with no added logic.
 * Null handling differs from method to method: most setters skip a null device,
 * getReadBleNameFailed returns 0 for one, and the rest dereference it directly and throw
 * NullPointerException.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.ble.LeDevice;
import com.garrobex.serialdevicemanager.ble.SioDeviceAccessorBle;

public class SioDeviceAccessorBleImpl extends SioDeviceAccessorBle {

    @Override
    public SioDevice newSioDevice() {
        // Fresh device with the no-argument defaults: empty name and address, undefined type and
        // state STATE_NONE.
        return new SioDevice();
    }

    @Override
    protected void setDeviceName(SioDevice sioDevice, String name) {
        if (sioDevice != null) sioDevice.setDeviceName(name);
    }

    @Override
    protected void setDeviceAddr(SioDevice sioDevice, String addr) {
        if (sioDevice != null) sioDevice.setDeviceAddr(addr);
    }

    @Override
    protected void setDeviceSN(SioDevice sioDevice, String sn) {
        if (sioDevice != null) sioDevice.setDeviceSN(sn);
    }

    @Override
    protected void setDeviceState(SioDevice sioDevice, int state) {
        // Unlike the guarded setters, a null device here throws NullPointerException; the state
        // change also triggers SioDevice's bookkeeping of connect times and flags.
        sioDevice.setDeviceState(state);
    }

    @Override
    protected void setDeviceType(SioDevice sioDevice, int dev_type) {
        sioDevice.setDeviceType(dev_type);
    }

    @Override
    protected void setBLEtype(SioDevice sioDevice, int type) {
        sioDevice.setBLEtype(type);
    }

    @Override
    protected void setBleName(SioDevice sioDevice, String ble_name) {
        // SioDevice stores a null name as an empty string.
        sioDevice.setBleName(ble_name);
    }

    @Override
    protected void setRSSI(SioDevice sioDevice, int rssi) {
        sioDevice.setRSSI(rssi);
    }

    @Override
    protected void setScannerParams(SioDevice sioDevice, ScannerParams scan_params) {
        // The device stores its own ScannerParams built from the argument, not the argument object
        // itself.
        if (sioDevice != null) sioDevice.setScannerParams(scan_params);
    }

    @Override
    protected void setNeedBleName(SioDevice sioDevice, boolean flag) {
        if (sioDevice != null) sioDevice.setNeedBleName(flag);
    }

    @Override
    protected boolean getNeedBleName(SioDevice sioDevice) {
        return sioDevice.getNeedBleName();
    }

    @Override
    protected void setScannerOptionOpened(SioDevice sioDevice, boolean flag) {
        if (sioDevice != null) sioDevice.setScannerOptionOpened(flag);
    }

    @Override
    protected boolean getScannerOptionOpened(SioDevice sioDevice) {
        return sioDevice.getScannerOptionOpened();
    }

    @Override
    protected void setActive(SioDevice sioDevice, boolean flag) {
        if (sioDevice != null) sioDevice.setActive(flag);
    }

    @Override
    protected boolean getActive(SioDevice sioDevice) {
        return sioDevice.getActive();
    }

    @Override
    protected void setTagID(SioDevice sioDevice, String TagID) {
        sioDevice.setTagID(TagID);
    }

    @Override
    protected String getTagID(SioDevice sioDevice) {
        return sioDevice.getTagID();
    }


    @Override
    protected void setBleDevice(SioDevice sioDevice, LeDevice dev) {
        if (sioDevice != null) sioDevice.setBleDevice(dev);
    }

    @Override
    protected LeDevice getBleDevice(SioDevice sioDevice) {
        return sioDevice.getBleDevice();
    }

    @Override
    protected void setSecureToken(SioDevice sioDevice, String token) {
        if (sioDevice != null) sioDevice.setSecureToken(token);
    }

    @Override
    protected String getSecureToken(SioDevice sioDevice) {
        return sioDevice.getSecureToken();
    }

    @Override
    protected void setRawMode(SioDevice sioDevice, boolean flag) {
        // Changes the raw-mode field inside the device's current ScannerParams, so a later
        // setScannerParams overwrites it.
        if (sioDevice != null) sioDevice.setRawMode(flag);
    }

    @Override
    protected boolean getRawMode(SioDevice sioDevice) {
        return sioDevice.getRawMode();
    }

    @Override
    protected void setBattLevel(SioDevice sioDevice, int batt) {
        // Besides storing the level, this can re-arm the low-battery warning once the level is
        // above BATTERY_NOTIF_THRESHOLD.
        if (sioDevice != null) sioDevice.setBattLevel(batt);
    }

    @Override
    protected void setScans(SioDevice sioDevice, long scans) {
        if (sioDevice != null) sioDevice.setScans(scans);
    }

    @Override
    protected void setConnectTime(SioDevice sioDevice, long time) {
        // A positive time also becomes the compare time; 0 clears only the connect time.
        if (sioDevice != null) sioDevice.setConnectTime(time);
    }

    @Override
    protected void setConnectTimeForCompare(SioDevice sioDevice, long time) {
        if (sioDevice != null) sioDevice.setConnectTimeForCompare(time);
    }

    @Override
    protected void setDiscoverTime(SioDevice sioDevice, long last_time) {
        if (sioDevice != null) sioDevice.setDiscoverTime(last_time);
    }

    @Override
    protected void setReadBleNameFailed(SioDevice sioDevice, int num) {
        // Adds num to the running failure count rather than replacing it, so passing 0 leaves the
        // count unchanged.
        if (sioDevice != null) sioDevice.setReadBleNameFailed(num);
    }

    @Override
    protected int getReadBleNameFailed(SioDevice sioDevice) {
        // Returns 0 for a null device, the same value a fresh device starts with.
        return (sioDevice != null) ? sioDevice.getReadBleNameFailed() : 0;
    }

    @Override
    protected void setSetupDone(SioDevice sioDevice) {
        // Can only set the flag; it is cleared when the device next enters STATE_CONNECTED.
        if (sioDevice != null) sioDevice.setSetupDone();
    }

    @Override
    protected void setBtDeviceType(SioDevice sioDevice, int type) {
        // No null check here, so a null device throws NullPointerException.
        sioDevice.setBtDeviceType(type);
    }
}
