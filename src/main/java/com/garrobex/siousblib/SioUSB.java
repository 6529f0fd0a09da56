/*
 * Manages USB serial devices as a process-wide singleton: it finds attached Android UsbDevices by
 * name, requests permission, opens and closes SioUsbDevice wrappers held in m_devices, and writes
 * to them. State changes and received bytes go as Messages to the Handler last passed to connect
 * or disconnect, with the device's PID/VID address string in the bundle. Discovery events go to an
 * optional iSDMCallbackDiscoverUSB listener. init must run before deinit, openDevice, findDevice
 * or write, because it creates m_devices. connect only requests permission; openDevice is a
 * separate call.
 */
package com.garrobex.siousblib;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.garrobex.loggerlib.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SioUSB {
    private static final String TAG = "SioUSB";
    private static final boolean DEBUG = true;

    /**
     * Calls made before init log through this default instance; init replaces it with the logger
     * it is given.
     */
    static Logger gLogger = new Logger();

    Context m_context;
    ArrayList<SioUsbDevice> m_devices;
    UsbManager m_usbManager;
    iSDMCallbackDiscoverUSB listener;

    public Map<String,Long> attachedDeviceWithTime = new HashMap<String, Long>();
    public Map<String,Long> detachedDeviceWithTime = new HashMap<String, Long>();

    /**
     * Created on the first getInstance call; the context from that call is kept for the object's
     * lifetime.
     */
    static SioUSB instance = null;

//возвращаемые состояния потока
    /**
     * Constant indicating that no connection is established
     */
    public static final int STATE_NONE = 0;       // we're doing nothing
    /**
     * Constant indicating that the USB connection cannot be estabilshed
     */
    public static final int STATE_CONNECTION_FAIL = 1;       // Неудачное завершение
    /**
     * Constant indicating that the USB connection attempt is in process
     */
    public static final int STATE_CONNECTING = 2;       // now initiating an outgoing   connection
    /**
     * Constant indicating that the usb device is connected
     */
    public static final int STATE_CONNECTED = 3;      // now connected to a remote device
    /**
     * Constant indicating that the usb device connection is lost
     */
    public static final int STATE_CONNECTION_LOST = 4;       // потеряное соединение Неудачное завершение

    /**
     * Constant indicating that the usb device is disconnecting
     */
    public static final int STATE_DISCONNECTING = 5;       // идет закрытие

    /**
     * Constant indicating that another connection attempt is in process
     */
    public static final int STATE_TRYING = 6;       // idet eshe odna popitka sdelat soedinenie



    /**
     * connect uses the same string as this key and as the Android device name it searches for, so
     * openDevice's lookup by device name finds the assigned name; a device opened without connect
     * gets null.
     */
    private Map<String, String> mapOfDeviceWithAssignedName = new HashMap<String, String>(); //используется для того, чтобы найти Имя назначеное устройству
    // по имени android usb устройства
    private int mState;                                                                //текущее состояние
    /**
     * Receives every status and data message; stays null until connect or disconnect sets it.
     */
    Handler handler;                                                                   //handler для обратной передачи

    //Creator to get singlton object SioUSB (независим от активити)
    private SioUSB(Context context)
    {
        m_context = context;
        m_usbManager = (UsbManager)m_context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static SioUSB getInstance(Context context) {
        if (instance == null)
            instance = new SioUSB(context);
        return instance;
    }

    /**
     * Logs its entry through the old logger before it switches to glogger, then fetches the
     * UsbManager again and starts a new empty m_devices list; it always returns true.
     */
    public boolean init(Logger glogger)
    {
        if (DEBUG) Log.d(TAG, "init() ");
        gLogger.putt("SioUSB.init\n");
        gLogger = glogger;
        m_usbManager = (UsbManager)m_context.getSystemService(Context.USB_SERVICE);
        m_devices = new ArrayList<SioUsbDevice>();
        return true;
    }

    /**
     * Closes every open wrapper and empties the list; the instance and handler stay in place for a
     * later init.
     */
    public void deinit()
    {
        if (DEBUG) Log.d(TAG, "deinit() ");
        gLogger.putt("SioUSB.deinit\n");
        for (SioUsbDevice dev: m_devices)
        {
            dev.closeDevice();
        }
        m_devices.clear();
    }
    /**
     * Set the Callbacks to listen to events that happen on discovering devices
     * @param listener will be {@code null} while unregistering
     */
    public void setCallbacksDiscover(iSDMCallbackDiscoverUSB listener)
    {
        this.listener = listener;
    }

    /**
     * Only forwards the device to the listener, if one is registered; nothing is stored.
     */
    public void foundDevice(UsbDevice device) {
        gLogger.putt("SioUSB.foundDevice\n");
        if (listener != null)
            listener.onFoundUSBDevice(device);
    }

    @TargetApi(12)
    public void setLostDevice(UsbDevice device) {
        gLogger.putt("SioUSB.setLostDevice %s\n", device.getDeviceName());
        setState(STATE_CONNECTION_LOST, SioUSBUtils.getUSBDeviceAddress(device));
        if (listener != null)
            listener.onLostUSBDevice(device);
    }

    /**
     * Synchronized so that mState and the order of posted messages stay consistent across threads.
     * Without a handler the state is neither recorded nor posted. The new state goes in arg1, and
     * a non-null address goes under the bundle key address.
     */
    private synchronized void setState(int state, String address) {
        if (handler != null) {
            if (DEBUG) Log.d(TAG, "setState() " + mState + " -> " + state);
            gLogger.putt("SioUSB.setState %d -> %d\n", mState, state);
            mState = state;
            Message msg = handler.obtainMessage(ConstantsUSB.MSG_CONNECTION_STATUS, state, 0);
            Bundle bundle = new Bundle();
            if (address != null)    bundle.putString("address", address);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }

    /**
     * Records the assigned name and asks for permission when an attached device's name matches
     * address; with no match it posts STATE_CONNECTION_FAIL at once.
     */
    public void connect(Handler handl, String address, String deviceName, String assignedName)
    {
        if (DEBUG) Log.d(TAG, "connect() " + address);
        gLogger.putt("SioUSB.connect %s\n",deviceName);

        mapOfDeviceWithAssignedName.put(address, assignedName);
        UsbDevice usbDevice = getUsbDeviceByName(address);
        // Saved before permission is requested, so later status from openDevice reaches this
        // handler.
        handler = handl;                                   // сохраняем переданный handler

        if (usbDevice != null)
        {
            requestPermission(usbDevice);
        }
        else
        {
            setState(STATE_CONNECTION_FAIL, deviceName);
        }
    }

    /**
     * Closing a matched device posts STATE_NONE inside closeDevice; with no match STATE_NONE is
     * posted here, so the caller hears back either way.
     */
    public void disconnect(Handler handl, String address, String deviceName)
    {
        if (DEBUG) Log.d(TAG, "disconnect() " + address);
        gLogger.putt("SioUSB.disconnect %s\n", deviceName);
        UsbDevice usbDevice = getUsbDeviceByName(address);

        handler = handl;
        if (usbDevice != null)
        {
            closeDevice(usbDevice);
        }
        else
        {
            setState(STATE_NONE, deviceName);
        }
    }

    /**
     * Returns the Android names of the attached devices in the map's iteration order and logs each
     * device's IDs in hex. It returns null, not an empty array, when no device is attached or the
     * UsbManager is missing.
     */
    @TargetApi(12)
    public String[] enumDevices()
    {
        gLogger.putt("SioUSB.enumDevices\n");
         if (m_usbManager != null)
         {
             HashMap<String, UsbDevice> deviceList = m_usbManager.getDeviceList();
             Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
             String[] strings;
             if (deviceList.size() > 0)
             {
                 strings = new String[deviceList.size()];
             }
             else
             {
                 return null;
             }
             UsbDevice device;
             int i = 0;
             while (deviceIterator.hasNext())
             {
                device = deviceIterator.next();
                 gLogger.putt("USB devID: %X\n",device.getDeviceId());
                 gLogger.putt("USB prodID: %X\n",device.getProductId());
                 gLogger.putt("USB name: %s\n", device.getDeviceName());
                 strings[i] = device.getDeviceName();
                 i++;
             }
             return strings;
         }
        else
         {
             return null;
         }
    }

    /**
     * Passes only the first device in the map's iteration order to onFoundUSBDevice; with no
     * listener or no devices it does nothing.
     */
    @TargetApi(12)
    public void postListOfAttachedUSBDevices() {
        gLogger.putt("SioUSB.postListOfAttachedUSBDevices\n");
        if (m_usbManager != null && listener!=null)
        {
            HashMap<String, UsbDevice> deviceList = m_usbManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            UsbDevice device;
            if (deviceList.size() > 0) {
                device = deviceIterator.next();
                listener.onFoundUSBDevice(device);
            }
        }
    }


    /**
     * Linear search for an attached device whose Android name equals name, ignoring case. The
     * first match wins; it returns null when nothing matches or the UsbManager is missing. A null
     * name matches nothing, because equalsIgnoreCase returns false for null.
     */
    @TargetApi(12)
    public UsbDevice getUsbDeviceByName(String name)
    {
        gLogger.putt("SioUSB.getUsbDeviceByName\n");
        if (m_usbManager != null)
        {
            HashMap<String, UsbDevice> deviceList = m_usbManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            UsbDevice device;
            if (deviceList.size() > 0)
            {
                while (deviceIterator.hasNext())
                {
                    device = deviceIterator.next();
                    if (SioUSBUtils.getUSBDeviceName(device).equalsIgnoreCase(name))
                    {
                        if (DEBUG) Log.d(TAG, "getUsbDeviceByName() " + device.getDeviceName());
                        gLogger.putt("SioUSB.getUsbDeviceByName %s\n",device.getDeviceName());
                        return device;
                    }
                }
            }
        }
        if (DEBUG) Log.d(TAG, "getUsbDeviceByName() not found");
        gLogger.putt("SioUSB.getUsbDeviceByName. Device not found\n");
        return null;
    }

    //supposa name === address
    public void requestPermission(UsbDevice device)
    {
        if (DEBUG) Log.d(TAG, "requestPermission()");
        gLogger.putt("SioUSB.requestPermission\n");
        if (device != null)
        {
            PendingIntent mPermissionIntent = PendingIntent
                    .getBroadcast(m_context, 0, new Intent(ConstantsUSB.ACTION_USB_PERMISSION), 0);
            requestPermission(device, mPermissionIntent);
        }
    }

    @TargetApi(12)
    public boolean openDevice(UsbDevice device)
    {
        if (DEBUG) Log.d(TAG, "openDevice()");
        gLogger.putt("SioUSB.openDevice %s\n", device.getDeviceName());
        SioUsbDevice siodevice = findDevice(device);
        if (siodevice != null)
        {
            if (DEBUG) Log.d(TAG, "openDevice()");
            gLogger.putt("device %s is already opened\n", device.getDeviceName());
            setState(STATE_CONNECTED, SioUSBUtils.getUSBDeviceAddress(device));
            return false;
        }

        siodevice = new SioUsbDevice(m_context);
        if (siodevice.openDevice(device, mapOfDeviceWithAssignedName.get(device.getDeviceName())))
        {
            if (DEBUG) Log.d(TAG, "openDevice( siodevice opened)");
            gLogger.putt("SioUSB.openDevice OK %s\n", device.getDeviceName());
            m_devices.add(siodevice);
            setState(STATE_CONNECTED, SioUSBUtils.getUSBDeviceAddress(device));
            return true;
        }
        else
        {
            if (DEBUG) Log.d(TAG, "openDevice() siodevice not opened");
            gLogger.putt("SioUSB.openDevice CAN'T open %s\n", device.getDeviceName());
            setState(STATE_CONNECTION_FAIL, SioUSBUtils.getUSBDeviceAddress(device));
            return false;
        }

    }

    @TargetApi(12)
    public void closeDevice(UsbDevice device)
    {
        if (DEBUG) Log.d(TAG, "closeDevice()");
        gLogger.putt("SioUSB.closeDevice %s\n", device.getDeviceName());
        SioUsbDevice siodevice = findDevice(device);
        if (siodevice != null)
        {
            if (DEBUG) Log.d(TAG, "closeDevice() siodevice not null");
            gLogger.putt("SioUSB.closeDevice OK %s\n",device.getDeviceName());
            m_devices.remove(siodevice);
            siodevice.closeDevice();
        }
        else
        {
            if (DEBUG) Log.d(TAG, "openDevice unable to close usb device (divice not found)");
            gLogger.putt("SioUSB.unable to close usb device: %s not found\n", device.getDeviceName());
        }
        setState(STATE_NONE, SioUSBUtils.getUSBDeviceAddress(device));
    }

    @TargetApi(12)
    public SioUsbDevice findDevice(UsbDevice usbDevice)
    {
        if (DEBUG) Log.d(TAG, "findDevice()");
        gLogger.putt("SioUSB.findDevice %s\n", usbDevice.getDeviceName());
        String name = SioUSBUtils.getUSBDeviceName(usbDevice);


        for (SioUsbDevice siodevice: m_devices)
        {
            if (siodevice.getDeviceName().equalsIgnoreCase(name))
            {
                if (DEBUG) Log.d(TAG, "findDevice()" + siodevice.getDeviceName());
                gLogger.putt("SioUSB.findDevice. Device founded %s\n",usbDevice.getDeviceName());
                return siodevice;
            }
        }

        if (DEBUG) Log.d(TAG, "findDevice() NOT FOUND");
        gLogger.putt("SioUSB.findDevice. Device NOT found %s\n",usbDevice.getDeviceName());
        return null;
    }

    @TargetApi(12)
    public void requestPermission(UsbDevice device, PendingIntent mPermissionIntent)
    {
        if (DEBUG) Log.d(TAG, "requestPermission()" + device.getDeviceName());
        m_usbManager.requestPermission(device, mPermissionIntent);
    }
    /**
     * Write data to the remote
     * @param data - array of bytes
     */
    @TargetApi(12)
    public void write(String deviceName, byte[] data)
    {
        if (DEBUG) Log.d(TAG, "write to" + deviceName);
        gLogger.putt("SioUSB.write to %s", deviceName);
        gLogger.putHex(data);
        UsbDevice usbDevice = getUsbDeviceByName(deviceName);
        if (usbDevice != null)
        {
            SioUsbDevice siodevices = findDevice(usbDevice);
            if (siodevices != null)
            {
                siodevices.write(data);
            }
            else
            {
                gLogger.putt("SioUSB.Unable to write: Usb device %s not found\n", SioUSBUtils.getUSBDeviceName(usbDevice));
            }
        }
        else
        {
            gLogger.putt("SioUSB. can't write to %s. Device not fond by name\n", deviceName);
        }
    }
    /** передаем копию array обработчику клиента */
    // Класс Message может хранить переданное число в поле msg.arg1, и аналогично в поле msg.arg2
    public synchronized void sendRawDataToClient(byte[] buffer, String deviceAddress, int nbytes) {
        if (DEBUG) Log.d(TAG, "sendRawDataToClient");
        byte[] array = buffer.clone();
        Message msg = Message.obtain(handler, ConstantsUSB.MSG_RECEIVE_DATA, nbytes, 0);
        Bundle bundle = new Bundle();
        bundle.putString("address", deviceAddress);
        bundle.putByteArray("data", array);
        msg.setData(bundle);
        msg.sendToTarget();
    }

}
