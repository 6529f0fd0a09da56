/*
 * Connects the abstract hooks of SioDeviceAccessorSpp to SioDevice records, forwarding each hook
 * to one SioDevice call. It covers the same properties as the main accessor and adds per-device
 * Timer and TimerTask slots for three schedules: TimerFirst with TaskTimer, auto-reconnect, and
 * stream monitor. It also adds stream-monitor state, old device type, BT-mode change state and a
 * low-battery notification flag. The accessor keeps no state itself, so a timer or task can be
 * fetched back only after it has been stored on that same SioDevice. As in the main accessor, only
 * setConnectTimeForCompare, setReadBleNameFailed, getReadBleNameFailed and setSetupDone accept a
 * null device.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.ble.LeDevice;
import com.garrobex.serialdevicemanager.bluetoothspp.SioDeviceAccessorSpp;

import java.util.Timer;
import java.util.TimerTask;

public class SioDeviceAccessorSppImpl extends SioDeviceAccessorSpp
{
    /**
     * Does nothing because the class declares no fields of its own; every call carries its target
     * SioDevice.
     */
    public SioDeviceAccessorSppImpl(){};


    /**
     * Creates a new record on each call; the base class fills it through the setters below.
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

    @Override
    protected void setBleDevice(SioDevice sioDevice, LeDevice leDevice){
        sioDevice.setBleDevice(leDevice);
    }

    @Override
    protected LeDevice getBleDevice(SioDevice sioDevice){
        return sioDevice.getBleDevice();
    }

    /**
     * The Timer and its TimerTask sit in separate slots (setTimerFirst and setTaskTimer), so
     * storing one never replaces the other; a caller that pairs them must set and read both.
     */
    @Override
    protected void setTimerFirst(SioDevice sioDevice, Timer timer){
        sioDevice.setTimerFirst(timer);
    }

    @Override
    protected Timer getTimerFirst(SioDevice sioDevice){
        return sioDevice.getTimerFirst();
    }

    @Override
    protected void setTaskTimer(SioDevice sioDevice, TimerTask taskTimer){
        sioDevice.setTaskTimer(taskTimer);
    }

    @Override
    protected TimerTask getTaskTimer(SioDevice sioDevice){
        return sioDevice.getTaskTimer();
    }

    /**
     * The auto-reconnect pair forwards to SioDevice methods named without "Auto"
     * (setTimerReconnect, getTimerReconnect, setTaskReconnect, getTaskReconnect); searching for
     * the accessor's name will not find the device-side call.
     */
    @Override
    protected void setTimerAutoReconnect(SioDevice sioDevice, Timer timerAutoReconnect){
        sioDevice.setTimerReconnect(timerAutoReconnect);
    }

    @Override
    protected Timer getTimerAutoReconnect(SioDevice sioDevice){
        return sioDevice.getTimerReconnect();
    }

    /**
     * Stored apart from the reconnect Timer, so swapping the task leaves the stored Timer in
     * place.
     */
    @Override
    protected void setTaskAutoReconnect(SioDevice sioDevice, TimerTask taskAutoReconnect){
        sioDevice.setTaskReconnect(taskAutoReconnect);
    }

    @Override
    protected TimerTask getTaskAutoReconnect(SioDevice sioDevice){
        return sioDevice.getTaskReconnect();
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

    @Override
    protected void setConnectTime(SioDevice sioDevice, long connTime){
        sioDevice.setConnectTime(connTime);
    }

    /**
     * A null device is ignored and the value is dropped; setConnectTime just above has no such
     * guard and throws on null.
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
     * The stream-monitor Timer gets its own slot, separate from the TimerFirst and reconnect
     * timers, so the three schedules can be stored and read back independently.
     */
    @Override
    protected void setTimerStreamMonitor(SioDevice sioDevice, Timer timerStreamMonitoring){
        sioDevice.setTimerStreamMonitor(timerStreamMonitoring);}

    @Override
    protected Timer getTimerStreamMonitor(SioDevice sioDevice){
        return sioDevice.getTimerStreamMonitor() ;
    }

    @Override
    protected void setTaskStreamMonitor(SioDevice sioDevice, TimerTask streamMonitoringTask){
        sioDevice.setTaskStreamMonitor(streamMonitoringTask);
    }

    @Override
    protected TimerTask getTaskStreamMonitor(SioDevice sioDevice){
        return sioDevice.getTaskStreamMonitor();
    }

    /**
     * No range check happens here; the int state goes to the device unchanged, whatever its value.
     */
    @Override
    protected void setStreamMonitorState(SioDevice sioDevice, int streamMonitorState){
        sioDevice.setStreamMonitorState(streamMonitorState);
    }

    @Override
    protected int getStreamMonitorState(SioDevice sioDevice){
        return sioDevice.getStreamMonitorState();
    }

    /**
     * With a null device this is a no-op, so a count meant for a device that is absent is
     * discarded.
     */
    @Override
    protected void setReadBleNameFailed(SioDevice sioDevice, int readBleNameFailed){
        if(sioDevice != null){
            sioDevice.setReadBleNameFailed(readBleNameFailed);
        }
    }

    /**
     * Gives 0 when the device is null; for example, a null lookup followed by this call reads as
     * zero failures, not as an error.
     */
    @Override
    protected int getReadBleNameFailed(SioDevice sioDevice){
        return sioDevice != null ? sioDevice.getReadBleNameFailed() : 0;
    }

    /**
     * The call carries no value and is skipped for a null device.
     */
    @Override
    protected void setSetupDone(SioDevice sioDevice){
        if(sioDevice != null){
            sioDevice.setSetupDone();
        }
    }

    /**
     * Three int type setters live here (setDeviceType, setBtDeviceType, setOldDeviceType); each
     * writes its own SioDevice value, so changing one leaves the others as they were.
     */
    @Override
    protected void setBtDeviceType(SioDevice sioDevice, int type){
        sioDevice.setBtDeviceType(type);
    }

    @Override
    protected void setOldDeviceType(SioDevice sioDevice, int type){
        sioDevice.setOldDeviceType(type);
    }

    /**
     * Reads back the value stored by setOldDeviceType through the device method geOldDeviceType,
     * whose name matches this override.
     */
    @Override
    protected int geOldDeviceType(SioDevice sioDevice){
        return sioDevice.geOldDeviceType();
    }

    /**
     * The state value is forwarded unchanged, with no validation in the accessor.
     */
    @Override
    protected void setStateChangeBtModeProc(SioDevice sioDevice, int state){
        sioDevice.setStateChangeBtModeProc(state);
    }

    @Override
    protected int getStateChangeBtModeProc(SioDevice sioDevice){
        return sioDevice.getStateChangeBtModeProc();
    }

    /**
     * Forwards to the device method seNeedLowBatteryNotif, so the accessor name and the SioDevice
     * name differ; keep both in mind when tracing the flag.
     */
    @Override
    protected void setNeedLowBatteryNotif(SioDevice sioDevice, boolean needLowBatteryNotif){
        sioDevice.seNeedLowBatteryNotif(needLowBatteryNotif);
    }

    @Override
    protected boolean getNeedLowBatteryNotif(SioDevice sioDevice){
        return sioDevice.getNeedLowBatteryNotif();
    }
}
