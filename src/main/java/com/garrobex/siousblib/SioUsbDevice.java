/*
 * Opens an attached USB serial device and moves bytes between it and the SioUSB client layer on a
 * background thread. openDevice picks a baud rate from the peripheral type. It then tries the FTDI
 * D2XX library when that library recognises the device, and otherwise falls back to a raw Android
 * UsbDeviceConnection. Either way it starts a UsbThread that reads in a loop and forwards each
 * chunk to SioUSB.sendRawDataToClient, tagged with the device address. write passes outgoing bytes
 * to the thread's writeData on the caller's own thread, and closeDevice cancels the thread, so
 * write needs a successful openDevice first.
 */
package com.garrobex.siousblib;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.util.Arrays;

public class SioUsbDevice {
    private static final String TAG = "SioUsbDevice";
    private static final boolean DEBUG = true;

    /**
     * Obtained once in the constructor and used only by the Android API path of openDevice.
     */
    UsbManager m_usbManager = null;
    Context context = null;
    /**
     * Set by a successful openDevice and cleared by closeDevice; write calls through it without a
     * null check.
     */
    UsbThread m_thread = null;
    /**
     * Stays null if the D2XX instance could not be obtained, and openDevice then goes straight to
     * the Android API path.
     */
    D2xxManager ftdid2xx;
    String m_strDeviceName;
    /**
     * Set in openDevice before the reader thread starts and sent with every received chunk so the
     * client can tell which device the bytes came from.
     */
    String m_strDeviceAddress;

    public SioUsbDevice(Context context) {
        if (DEBUG) Log.d(TAG, "create SioUsbDevice()");

        this.context = context;
        m_usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // A failure here is only logged, so construction still succeeds with ftdid2xx left null.
        try {
            ftdid2xx = D2xxManager.getInstance(context);
        } catch (D2xxManager.D2xxException ex) {
            if (DEBUG) Log.d(TAG, "create SioUsbDevice() D2xxManager.D2xxException");
            SioUSB.gLogger.putt("SioUsbDevice.unable to get FTDI instance: %s\n", ex.toString());
        }
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public boolean openDevice(UsbDevice device, String perType) {
        // Default kept when perType is null or matches none of the names checked below; for
        // example, perType equal to name 2 gives 9600. Only the FTDI path uses this value, and the
        // Android API path ignores it.
        int baudrate = 115200;
        if (DEBUG) Log.d(TAG, "copenDevice()" + device.getDeviceName());
        SioUSB.gLogger.putt("SioUsbDevice.openDevice %s\n", device.getDeviceName());

        if (perType != null) {
            if (perType.equals(ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES[5]) ||
                perType.equals(ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES[6]) ||
                perType.equals(ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES[7])) {
                baudrate = 38400;
                if (DEBUG) Log.d(TAG, "baudRate " + String.valueOf(baudrate) + device.getDeviceName());
                SioUSB.gLogger.putt("SioUsbDevice.openDevice baudRate 38400\n");
            } else if (perType.equals(ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES[2])) {
                baudrate = 9600;
                if (DEBUG) Log.d(TAG, "baudRate " + String.valueOf(baudrate) +  device.getDeviceName());
                SioUSB.gLogger.putt("SioUsbDevice.openDevice baudRate 9600\n");
            } else if (perType.equals(ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES[1])) {
                baudrate = 19200;
                if (DEBUG) Log.d(TAG, "baudRate " + String.valueOf(baudrate) + device.getDeviceName());
                SioUSB.gLogger.putt("SioUsbDevice.openDevice baudRate 19200\n");
            }
        } else {
            baudrate = 115200;
            if (DEBUG) Log.d(TAG, "baudRate " + String.valueOf(baudrate) + device.getDeviceName());
            SioUSB.gLogger.putt("SioUsbDevice.openDevice baudRate 115200\n");
        }

        m_strDeviceName = SioUSBUtils.getUSBDeviceName(device);
        m_strDeviceAddress = SioUSBUtils.getUSBDeviceAddress(device);

        if (ftdid2xx != null) {
            // Rebuilds the library's list of attached devices before isFtDevice and
            // openByUsbDevice are asked about this device.
            ftdid2xx.createDeviceInfoList(context);
        }

        if (ftdid2xx != null && ftdid2xx.isFtDevice(device)) {
            if (DEBUG) Log.d(TAG, "FTDI device is detected. use FTDI lib");
            SioUSB.gLogger.putt("SioUsbDevice.FTDI device is detected. use FTDI lib\n");
            FT_Device ftdiDevice = ftdid2xx.openByUsbDevice(context, device);
            if (ftdiDevice != null) {
                if (DEBUG) Log.d(TAG, "FTDI device opened:" + ftdiDevice.isOpen());
                SioUSB.gLogger.putt("SioUsbDevice.FTDI device opened: %B\n", ftdiDevice.isOpen());
                m_thread = new UsbThread(ftdiDevice, baudrate);
                m_thread.start();
                return true;
            } else {
                if (DEBUG) Log.d(TAG, "unable to open FTDI device");
                SioUSB.gLogger.putt("SioUsbDevice.unable to open FTDI device\n");
            }
        }
        // Android standard API.
        if (DEBUG) Log.d(TAG, "Try to use Android API");
        // Reached when there is no D2XX manager, when the device is not an FTDI device, or when
        // the FTDI open returned null.
        SioUSB.gLogger.putt("SioUsbDevice.Try to use Android API\n");

        // A null connection makes openDevice return false and leaves m_thread unchanged.
        UsbDeviceConnection  connection = m_usbManager.openDevice(device);
        if (connection != null) {
            if (DEBUG) Log.d(TAG, "create SioUsbDevice()");
            m_thread = new UsbThread(connection, device);
            m_thread.start();
            return true;
        }

        return false;
    }

    public void closeDevice() {
        if (DEBUG) Log.d(TAG, "closeDevice");
        SioUSB.gLogger.putt("SioUsbDevice.closeDevice\n");
        // A second call finds m_thread null and does nothing.
        if (m_thread != null) {
            m_thread.cancel();
            m_thread = null;
        }
    }
    public String getDeviceName() {
        return m_strDeviceName;
    }
    public void write(byte[] data) {
        if (DEBUG) Log.d(TAG, "SioUsbDevice.write");
        SioUSB.gLogger.putt("SioUsbDevice.write: ");
        SioUSB.gLogger.putHex(data);
        // Runs the write on the calling thread, and on the Android path this blocks for the whole
        // per-byte send.
        m_thread.writeData(data);
    }

    /**
     * Holds one of two backends: ftdiDevice when built from an FT_Device, or connection, interface
     * and endpoints when built from a UsbDeviceConnection. run, writeData and cancel branch on
     * which of these fields is set.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private class UsbThread extends Thread {

        UsbEndpoint inEndpoint;
        UsbEndpoint outEndpoint;
        FT_Device ftdiDevice = null;
        UsbInterface usbInterface;
        UsbDeviceConnection connection;
        UsbDevice device;
        /**
         * Used only by the FTDI constructor and runFtdiApi.
         */
        int baudRate = 115200;

        // Android standard API.
        public UsbThread(UsbDeviceConnection connection, UsbDevice device) {
            if (DEBUG) Log.d(TAG, "UsbThread");
            SioUSB.gLogger.putt("SioUsbDevice.UsbThread\n");
            this.connection = connection;
            this.device = device;
            // Get usbInterface and endpoints.
            usbInterface = device.getInterface(0);
            int endpointCount = usbInterface.getEndpointCount();
            if (DEBUG) Log.d(TAG, "number of end points found:" + endpointCount);
            SioUSB.gLogger.putt("SioUsbDevice.number of end points found: %d\n", endpointCount);
            UsbEndpoint ep;
            // Only interface 0 is scanned. If it has several endpoints in the same direction, the
            // last one found wins, and either endpoint stays null when none matches.
            for (int index = 0; index < endpointCount; index++) {
                ep = usbInterface.getEndpoint(index);
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    if (DEBUG) Log.d(TAG, "IN endpoint found");
                    SioUSB.gLogger.putt("SioUsbDevice.IN endpoint found\n");
                    inEndpoint = ep;
                }

                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    if (DEBUG) Log.d(TAG, "OUT endpoint found");
                    SioUSB.gLogger.putt("SioUsbDevice.OUT endpoint found\n");
                    outEndpoint = ep;
                }
            }
            // The true argument asks Android to detach any kernel driver so this app can claim the
            // interface.
            connection.claimInterface(usbInterface, true);
        }

        // FTDI support.
        public UsbThread(FT_Device ftdiDevice, int baudRate) {
            if (DEBUG) Log.d(TAG, "create SioUsbDevice()");
            SioUSB.gLogger.putt("SioUsbDevice.UsbThread - FTDI version\n");
            this.ftdiDevice = ftdiDevice;
            this.ftdiDevice.isOpen();
            this.baudRate = baudRate;
        }

        @Override
        public void run() {
            // The choice is fixed at construction: a non-null ftdiDevice selects the D2XX loop.
            if (ftdiDevice != null) {
                runFtdiApi(baudRate);
            } else {
                runAndroidApi2();
            }
        }

        void runFtdiApi(int baudRate) {
            if (DEBUG) Log.d(TAG, "UsbThread.runFtdiApi()");
            SioUSB.gLogger.putt("SioUsbDevice.UsbThread.runFtdiApi\n");
            byte[] bufferRx = new byte[2048];
            // Requests 8 data bits, 1 stop bit, parity code 0 and flow code 0, which setConfig
            // maps to the library's values before reception is enabled.
            setConfig(baudRate, (byte)8, (byte)1, (byte)0, (byte)0);
            // Receive is purged and restarted only after configuration, so polling starts on a
            // freshly configured port.
            setRxState(true);
            while (ftdiDevice != null) {
                FT_Device lockDevice = ftdiDevice;
                if (lockDevice == null) {
                    break;
                }
                // Holding the device lock across poll and read keeps cancel from closing it in
                // the middle of a read.
                synchronized (lockDevice) {
                    // cancel nulls ftdiDevice from another thread; the next pass then calls
                    // through null and lands here, which is how this loop ends.
                    try {
                        // Reports how many bytes wait in the library's receive queue. The read is
                        // capped at the buffer size, so 3000 waiting bytes are read as 2048 now
                        // and the remaining 952 on a later pass.
                        int iavailable = ftdiDevice.getQueueStatus();
                        if (iavailable > 0) {
                            if (DEBUG) Log.d(TAG, "available data in queue, length" + iavailable);
                            SioUSB.gLogger.putt("available data in queue (%d)\n", iavailable);
                            if (iavailable > bufferRx.length) {
                                iavailable = bufferRx.length;
                            }
                            int bytesRead = ftdiDevice.read(bufferRx, iavailable);
                            if (bytesRead > 0) {
                                if (DEBUG) Log.d(TAG, "Raw data length" + bytesRead);
                                SioUSB.gLogger.putt("SioUsbDevice.Raw data (%d)\n", bytesRead);
                                SioUSB.gLogger.putHex(bufferRx, bytesRead);
                                // bufferRx is reused on the next pass, so the client must consume
                                // or copy the bytes during this call.
                                SioUSB.getInstance(context).sendRawDataToClient(bufferRx, m_strDeviceAddress, bytesRead);
                            }
                        }
                    } catch (NullPointerException npe) {
                        break;
                    }
                }
            }
        }
        void runAndroidApi2() {
            if (DEBUG) Log.d(TAG, "runAndroidApi()");
            SioUSB.gLogger.putt("SioUsbDevice.UsbThread.runAndroidApi\n");

            int bytesRead;
            byte[] bufferRx = new byte[2048];
            // Read from bulk in.
            while (usbInterface != null) {
                // A timeout of 0 waits with no limit. A result of zero or less is not forwarded,
                // and the loop checks usbInterface before each transfer, so it stops once cancel
                // clears that field.
                bytesRead = connection.bulkTransfer(inEndpoint, bufferRx, bufferRx.length, 0);
                if (bytesRead > 0) {
                    if (DEBUG) Log.d(TAG, "\"Raw data length" + bytesRead);
                    SioUSB.gLogger.putt("SioUsbDevice.Raw data (%d)\n", bytesRead);
                    SioUSB.gLogger.putHex(bufferRx, bytesRead);
                     SioUSB.getInstance(context).sendRawDataToClient(bufferRx, m_strDeviceAddress, bytesRead);
                }
                try {
                    // Pauses 50 ms between transfers.
                    sleep(50);
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop goes on.
                    e.printStackTrace();
                }
            }
        }

        public void writeData(byte[] data) {
            if (DEBUG) Log.d(TAG, "write()" + Arrays.toString(data));
            SioUSB.gLogger.putt("SioUsbDevice.Send raw data (%d)\n", data.length);
            SioUSB.gLogger.putHex(data, -1);
            // The FTDI path is taken only while the handle is still open; after cancel, ftdiDevice
            // is null and the Android branch is tried instead.
            if (ftdiDevice != null && ftdiDevice.isOpen() == true) {
                if (DEBUG) Log.d(TAG, "try to send data to FTDI device" + data.length);
                SioUSB.gLogger.putt("SioUsbDevice.try to send data to FTDI device (%d)\n", data.length);
                // The count returned by the library is only logged, never compared with
                // data.length.
                int bytesWritten = ftdiDevice.write(data, data.length);
                SioUSB.gLogger.putt("SioUsbDevice.written bytes %d\n", bytesWritten);
                if (DEBUG) Log.d(TAG, "written bytes " + bytesWritten);
            } else if (connection != null) {
                // Sends one byte per bulk transfer with a 200 ms pause after each, so 10 bytes
                // keep the caller busy for about 2 seconds.
                for (int index = 0; index < data.length; index ++) {
                    byte[] datum = new byte[1];
                    datum[0] = data[index];
                    if (DEBUG) Log.d(TAG, "try to send data " + datum.length);
                    SioUSB.gLogger.putt("SioUsbDevice.try to send data (%d)\n", datum.length);
                    int bytesWritten = connection.bulkTransfer(outEndpoint, datum, datum.length, 0);
                    if (bytesWritten > 0) {
                        if (DEBUG) Log.d(TAG, "create SioUsbDevice()");
                        SioUSB.gLogger.putt("SioUsbDevice.Sent data (%d)\n", bytesWritten);
                    }
                    try {
                        sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public void cancel() {
            if (DEBUG) Log.d(TAG, "cancel()");
            SioUSB.gLogger.putt("SioUsbDevice.UsbThread.cancel\n");

            if (ftdiDevice != null) {
                // Taking the lock the reader holds means the close waits until any poll and read
                // in progress have finished.
                synchronized (ftdiDevice) {
                    if (true == ftdiDevice.isOpen()) {
                        ftdiDevice.close();
                    }
                }
                ftdiDevice = null;
            }
            // Releasing the interface and closing the connection happen before usbInterface is
            // cleared, and clearing it is what ends the runAndroidApi2 loop.
            if (usbInterface != null) {
                connection.releaseInterface(usbInterface);
                connection.close();
                usbInterface = null;
            }
        }

        public void setConfig(int baud, byte dataBits, byte stopBits, byte parity, byte flowControl) {
            byte stop = 0;
            byte parit = 0;
            byte data = 0;
            short flow = 0;

            // Returns with no settings changed if the device is already closed.
            if (!ftdiDevice.isOpen()) {
                Log.e("j2xx", "SetConfig: device not open");
                return;
            }
            // configure our port
            // reset to UART mode for 232 devices
            ftdiDevice.setBitMode((byte) 0, (byte) 0);

            ftdiDevice.setBaudRate(baud);

            // Only 7 and 8 pass through; any other value becomes 8.
            switch (dataBits) {
                case 7:
                    data = 7;
                    break;
                case 8:
                    data = 8;
                    break;
                default:
                    data = 8;
                    break;
            }

            // A request of 1 becomes 0 and a request of 2 stays 2; any other value becomes 0.
            switch (stopBits) {
                case 1:
                    stop = 0;
                    break;
                case 2:
                    stop = 2;
                    break;
                default:
                    stop = 0;
                    break;
            }

            // Codes 0 through 4 pass through unchanged; anything else becomes 0.
            switch (parity) {
                case 0:
                    parit = 0;
                    break;
                case 1:
                    parit = 1;
                    break;
                case 2:
                    parit = 2;
                    break;
                case 3:
                    parit = 3;
                    break;
                case 4:
                    parit = 4;
                    break;
                default:
                    parit = 0;
                    break;
            }

            ftdiDevice.setDataCharacteristics(data, stop, parit);

            // Codes 1, 2 and 3 map to 256, 512 and 1024; anything else, including the 0 passed by
            // runFtdiApi, gives 0.
            switch (flowControl) {
                case 1:
                    flow = 256;
                    break;
                case 2:
                    flow = 512;
                    break;
                case 3:
                    flow = 1024;
                    break;
                default:
                    flow = 0;
                    break;
            }
            ftdiDevice.setFlowControl(flow, (byte) 0x0b, (byte) 0x0d);
        }

        public void setRxState(boolean enable) {
            if (enable) {
                // Enabling purges with the given mask and then restarts the library's input task;
                // disabling stops that task. runFtdiApi only ever enables.
                ftdiDevice.purge((byte) 0x02);
                ftdiDevice.restartInTask();
            } else {
                ftdiDevice.stopInTask();
            }
        }
    }
}
