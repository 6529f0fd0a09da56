package com.garrobex.serialdevicemanager.bluetoothspp;

import com.garrobex.scanners.ByteArrayBuffer;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One device's parser: the bytes the link delivers are queued, handed to the device's
 * ScannerHandler in order, and every packet it parses out goes to the listener.
 */
public class ParseThread extends Thread {

    public interface IPacketListener {
        void sendDataToClients(ByteArrayBuffer buffer, String strAddress);
    }

    private static class Chunk {
        final String identifier;
        final ByteArrayBuffer data;

        Chunk(String identifier, ByteArrayBuffer data) {
            this.identifier = identifier;
            this.data = data;
        }
    }

    private final String address;
    private final ScannerHandler scanner;
    private final IPacketListener listener;
    private final LinkedBlockingQueue<Chunk> queue = new LinkedBlockingQueue<>();
    private volatile boolean running = true;

    public ParseThread(String address, ScannerHandler scanner, IPacketListener listener) {
        super("ParseThread " + address);
        this.address = address;
        this.scanner = scanner;
        this.listener = listener;
    }

    /**
     * @param identifier the BLE characteristic the bytes came from, "" for a serial link
     */
    public void putData(String identifier, ByteArrayBuffer data) {
        queue.add(new Chunk(identifier, data));
    }

    public void stopParsing() {
        running = false;
        interrupt();
    }

    @Override
    public void run() {
        while (running) {
            Chunk chunk;
            try {
                chunk = queue.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                break;
            }
            if (chunk == null || scanner == null) {
                continue;
            }
            if (chunk.identifier == null || chunk.identifier.isEmpty()) {
                scanner.attach(chunk.data);
            } else {
                scanner.attach_with_characteristic(chunk.data);
            }
            // a chunk may hold several packets
            while (running && scanner.parse()) {
                SdmHandler.gLogger.putt("ParseThread[%s] packet parsed\n", address);
                listener.sendDataToClients(scanner.getDataArray(), address);
            }
        }
    }
}
