/*
 * Connects the abstract hooks of SioDeviceAccessor to real SioDevice records. newSioDevice creates
 * a record, and each other method forwards to one SioDevice call, so the base class reads and
 * writes device data only through this class. The accessor declares no fields, so all state lives
 * on the SioDevice passed in. Four methods accept a null device: setConnectTimeForCompare,
 * setReadBleNameFailed, getReadBleNameFailed and setSetupDone. All the others dereference it
 * directly and need a non-null argument.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.ble.LeDevice;
import com.garrobex.serialdevicemanager.SioDeviceAccessor;

public class SioDeviceAccessorMainImpl extends SioDeviceAccessor
{
    /**
     * Does nothing because the class declares no fields of its own; one instance can serve every
     * device, since each call names its target record.
     */
    public SioDeviceAccessorMainImpl(){};

    /**
     * Creates a new record on every call; the caller owns it and fills it through the setters
     * below.
     */
    @Override
    public SioDevice newSioDevice(){
        return new SioDevice();
    }

    @Override
    protected void setDeviceName(SioDevice sioDevice, String name){
        sioDevice.setDeviceName(name);
    }

    @Override
    protected void setDeviceAddr(SioDevice sioDevice, String addr){
        sioDevice.setDeviceAddr(addr);
    }

    @Override
    protected void setDeviceSN(SioDevice sioDevice, String sn){
        sioDevice.setDeviceSN(sn);
    }

    @Override
    protected void setDeviceState(SioDevice sioDevice, int state){
        sioDevice.setDeviceState(state);
    }

    /**
     * setDeviceType and setBtDeviceType both take an int named type but call different SioDevice
     * setters, so the two values are stored separately.
     */
    @Override
    protected void setDeviceType(SioDevice sioDevice, int type){
        sioDevice.setDeviceType(type);
    }

    @Override
    protected void setBLEtype(SioDevice sioDevice, int ble_type){
        sioDevice.setBLEtype(ble_type);
    }

    @Override
    protected void setBleName(SioDevice sioDevice, String ble_name){
        sioDevice.setBleName(ble_name);
    }

    @Override
    protected void setRSSI(SioDevice sioDevice, int rssi){
        sioDevice.setRSSI(rssi);
    }

    @Override
    protected void setScannerParams(SioDevice sioDevice, ScannerParams scannerParams){
        sioDevice.setScannerParams(scannerParams);
    }

    @Override
    protected void setNeedBleName(SioDevice sioDevice, boolean needBleName){
        sioDevice.setNeedBleName(needBleName);
    }

    @Override
    protected boolean getNeedBleName(SioDevice sioDevice){
        return sioDevice.getNeedBleName();
    }

    @Override
    protected void setScannerOptionOpened(SioDevice sioDevice, boolean opened){
        sioDevice.setScannerOptionOpened(opened);
    }

    @Override
    protected boolean getScannerOptionOpened(SioDevice sioDevice){
        return sioDevice.getScannerOptionOpened();
    }

    @Override
    protected void setActive(SioDevice sioDevice, boolean active){
        sioDevice.setActive(active);
    }

    @Override
    protected boolean getActive(SioDevice sioDevice){
        return sioDevice.getActive();
    }

    @Override
    protected void setTagID(SioDevice sioDevice, String tagID){
        sioDevice.setTagID(tagID);
    }

    @Override
    protected String getTagID(SioDevice sioDevice){
        return sioDevice.getTagID();
    }

    /**
     * Stores the LeDevice on the record, so the record and its LeDevice can be reached together
     * through getBleDevice.
     */
    @Override
    protected void setBleDevice(SioDevice sioDevice, LeDevice leDevice){
        sioDevice.setBleDevice(leDevice);
    }

    @Override
    protected LeDevice getBleDevice(SioDevice sioDevice){
        return sioDevice.getBleDevice();
    }

    @Override
    protected void setSecureToken(SioDevice sioDevice, String secureToken){
        sioDevice.setSecureToken(secureToken);
    }

    @Override
    protected String getSecureToken(SioDevice sioDevice){
        return sioDevice.getSecureToken();
    }

    @Override
    protected void setRawMode(SioDevice sioDevice, boolean rawMode){
        sioDevice.setRawMode(rawMode);
    }

    @Override
    protected boolean getRawMode(SioDevice sioDevice){
        return sioDevice.getRawMode();
    }

    @Override
    protected void setBattLevel(SioDevice sioDevice, int battLevel){
        sioDevice.setBattLevel(battLevel);
    }

    @Override
    protected void setScans(SioDevice sioDevice, long scansValue){
        sioDevice.setScans(scansValue);
    }

    /**
     * Passes a null device straight through, so a null here raises NullPointerException; the
     * guarded variant below does not.
     */
    @Override
    protected void setConnectTime(SioDevice sioDevice, long connTime){
        sioDevice.setConnectTime(connTime);
    }

    /**
     * A null device is skipped, and the time value is dropped without an error instead of
     * throwing.
     */
    @Override
    protected void setConnectTimeForCompare(SioDevice sioDevice, long connTime){
        if(sioDevice != null){
            sioDevice.setConnectTimeForCompare(connTime);
        }
    }

    @Override
    protected void setDiscoverTime(SioDevice sioDevice, long discoverTime){
        sioDevice.setDiscoverTime(discoverTime);
    }

    /**
     * The failure count is forwarded unchanged, with no range check; a null device makes this a
     * no-op.
     */
    @Override
    protected void setReadBleNameFailed(SioDevice sioDevice, int readBleNameFailed){
        if(sioDevice != null){
            sioDevice.setReadBleNameFailed(readBleNameFailed);
        }
    }

    /**
     * Returns 0 for a null device, so a caller cannot tell a missing device from one whose stored
     * count is 0.
     */
    @Override
    protected int getReadBleNameFailed(SioDevice sioDevice){
        return sioDevice != null ? sioDevice.getReadBleNameFailed() : 0;
    }

    /**
     * The SioDevice call takes no value; the call is skipped when the device is null.
     */
    @Override
    protected void setSetupDone(SioDevice sioDevice){
        if(sioDevice != null){
            sioDevice.setSetupDone();
        }
    }

    @Override
    protected void setBtDeviceType(SioDevice sioDevice, int type){
        sioDevice.setBtDeviceType(type);
    }
}
