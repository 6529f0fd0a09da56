/*
 * Stand-in for an open FTDI serial device of FTDI's D2xx library (see D2xxManager): a serial
 * line whose device side is played through deviceSends / deviceReceived.
 */
package com.ftdi.j2xx;

import java.io.ByteArrayOutputStream;

public class FT_Device {
    boolean open;
    private final ByteArrayOutputStream fromDevice = new ByteArrayOutputStream();
    private final ByteArrayOutputStream toDevice = new ByteArrayOutputStream();
    private int baudRate;
    private boolean receiving = true;

    public synchronized boolean isOpen() {
        return open;
    }

    public synchronized void close() {
        open = false;
    }

    /** @return bytes the device has sent that are not read yet */
    public synchronized int getQueueStatus() {
        return receiving ? fromDevice.size() : 0;
    }

    public synchronized int read(byte[] buffer, int length) {
        byte[] queued = fromDevice.toByteArray();
        int n = Math.min(length, queued.length);
        System.arraycopy(queued, 0, buffer, 0, n);
        fromDevice.reset();
        fromDevice.write(queued, n, queued.length - n);
        return n;
    }

    public synchronized int write(byte[] data, int length) {
        if (!open) {
            return -1;
        }
        toDevice.write(data, 0, length);
        return length;
    }

    public boolean setBitMode(byte mask, byte mode) {
        return open;
    }

    public synchronized boolean setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        return open;
    }

    public synchronized int getBaudRate() {
        return baudRate;
    }

    public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
        return open;
    }

    public boolean setFlowControl(short flowControl, byte xon, byte xoff) {
        return open;
    }

    /** Clears the receive queue (flag 1) or the transmit queue (flag 2). */
    public synchronized boolean purge(byte flags) {
        if ((flags & 1) != 0) {
            fromDevice.reset();
        }
        if ((flags & 2) != 0) {
            toDevice.reset();
        }
        return open;
    }

    public synchronized void restartInTask() {
        receiving = true;
    }

    public synchronized void stopInTask() {
        receiving = false;
    }

    /** The device side: bytes the device sends to the handheld. */
    public synchronized void deviceSends(byte[] data) {
        fromDevice.write(data, 0, data.length);
    }

    /** The device side: what the handheld has written to the device. */
    public synchronized byte[] deviceReceived() {
        return toDevice.toByteArray();
    }
}
