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

    /** Ends the thread within its poll time; no interrupt, which would close the shared log's channel. */
    public void stopParsing() {
        running = false;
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
            try {
                if (chunk.identifier == null || chunk.identifier.isEmpty()) {
                    scanner.attach(chunk.data);
                } else {
                    // the drivers read the characteristic's UUID in front of its value
                    ByteArrayBuffer data = bytes(chunk.identifier.getBytes());
                    data.append(chunk.data.toByteArray(), 0, chunk.data.length());
                    scanner.attach_with_characteristic(data);
                }
                // a chunk may hold several packets
                while (running && scanner.parse()) {
                    SdmHandler.gLogger.putt("ParseThread[%s] packet parsed\n", address);
                    // a driver that posted its result itself (115) leaves no bytes
                    if (scanner.getDataArray().isEmpty()) {
                        continue;
                    }
                    // the driver's text where it left one (markers and codes cut from it), else its bytes
                    String text = scanner.getData();
                    listener.sendDataToClients(text == null || text.isEmpty() ? scanner.getDataArray() : bytes(text.getBytes()), address);
                }
            } catch (RuntimeException e) {
                SdmHandler.gLogger.putt("ParseThread[%s] chunk dropped: %s\n", address, e);
                scanner.clearCache();
            }
        }
    }

    private static ByteArrayBuffer bytes(byte[] b) {
        ByteArrayBuffer buffer = new ByteArrayBuffer(b.length);
        buffer.append(b, 0, b.length);
        return buffer;
    }
}
