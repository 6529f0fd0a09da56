package com.garrobex.serialdevicemanager.bluetoothspp;

import com.garrobex.bluetooth.ChatService;
import com.garrobex.scanners.ScannerHandler;

/**
 * One device's link as BluetoothService holds it: its address and names, the device type (1 SPP,
 * 2 BLE, 4 USB), the link state, the SPP link, the scanner driver and the parse thread.
 */
public class BtDevice {
    private String address;
    private String name;
    private String bleName;
    private int deviceType;
    private int deviceState = 0;
    private ChatService btService;
    private ScannerHandler scanner;
    private ParseThread parsingThread;

    public BtDevice(String address, String name, String bleName, int deviceType) {
        this.address = address;
        this.name = name;
        this.bleName = bleName;
        this.deviceType = deviceType;
    }

    /**
     * The address, which SearchableList finds the device by.
     */
    @Override
    public String toString() {
        return address;
    }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getBleName() { return bleName; }
    public void setBleName(String bleName) { this.bleName = bleName; }
    public int getDeviceType() { return deviceType; }
    public void setDeviceType(int deviceType) { this.deviceType = deviceType; }
    public int getDeviceState() { return deviceState; }
    public void setDeviceState(int deviceState) { this.deviceState = deviceState; }
    public ChatService getBtService() { return btService; }
    public void setBtService(ChatService btService) { this.btService = btService; }
    public ScannerHandler getScanner() { return scanner; }
    public void setScanner(ScannerHandler scanner) { this.scanner = scanner; }
    public ParseThread getParsingThread() { return parsingThread; }

    /**
     * Replaces a running parse thread with one for this scanner.
     */
    public void startParsingThread(ScannerHandler scanner, ParseThread.IPacketListener listener) {
        stopParsingThread();
        parsingThread = new ParseThread(address, scanner, listener);
        parsingThread.start();
    }

    public void stopParsingThread() {
        if (parsingThread != null) {
            parsingThread.stopParsing();
            parsingThread = null;
        }
    }
}
