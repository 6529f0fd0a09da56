/*
 * Stand-in for SEUIC's UHF RFID SDK of the A9 (a device vendor's code that no registry serves):
 * the module with the tags in its field (UHFService.putTagInField) and their memory.
 */
package com.seuic.uhf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UHFService {
    private static UHFService instance;
    /** tag EPC (hex) to its EPC memory bank */
    private final Map<String, byte[]> field = new LinkedHashMap<>();
    private boolean open;
    private boolean inventoryRunning;
    private int power = 30;
    private String region = "FCC";

    public static synchronized UHFService getInstance() {
        if (instance == null) {
            instance = new UHFService();
        }
        return instance;
    }

    /** The device side: a tag comes into the module's field. */
    public synchronized void putTagInField(String epc) {
        field.put(epc, new byte[64]);
    }

    public synchronized boolean open() {
        open = true;
        return true;
    }

    public synchronized void close() {
        open = false;
        inventoryRunning = false;
    }

    public synchronized boolean inventoryOnce(EPC epc, int timeoutMillis) {
        if (!open || field.isEmpty()) {
            return false;
        }
        epc.id = field.keySet().iterator().next();
        return true;
    }

    public synchronized boolean inventoryStart() {
        inventoryRunning = open;
        return inventoryRunning;
    }

    public synchronized boolean inventoryStop() {
        inventoryRunning = false;
        return true;
    }

    /** The tags seen by the running inventory. */
    public synchronized List<EPC> getTagIDs() {
        List<EPC> tags = new ArrayList<>();
        if (inventoryRunning) {
            for (String id : field.keySet()) {
                EPC epc = new EPC();
                epc.id = id;
                tags.add(epc);
            }
        }
        return tags;
    }

    public synchronized int getPower() {
        return power;
    }

    public synchronized boolean setPower(int power) {
        if (!open || power < 0 || power > 30) {
            return false;
        }
        this.power = power;
        return true;
    }

    public synchronized String getFirmwareVersion() {
        return open ? "UHF stand-in" : "";
    }

    public synchronized String getTemperature() {
        return open ? "25" : "";
    }

    public synchronized String getRegion() {
        return region;
    }

    public synchronized boolean setRegion(String region) {
        if (!open || region == null || region.isEmpty()) {
            return false;
        }
        this.region = region;
        return true;
    }

    public synchronized boolean readTagData(byte[] epcId, byte[] result, int bank, int offset, int length, byte[] password) {
        byte[] memory = field.get(hex(epcId));
        if (memory == null || offset * 2 + length > memory.length) {
            return false;
        }
        System.arraycopy(memory, offset * 2, result, 0, length);
        return true;
    }

    /** Writes the EPC bank: the tag then answers with its new EPC. */
    public synchronized boolean writeTagData(byte[] epcId, byte[] password, int bank, int offset, int length, byte[] data) {
        String id = hex(epcId);
        byte[] memory = field.get(id);
        if (memory == null || offset * 2 + length > memory.length) {
            return false;
        }
        System.arraycopy(data, 0, memory, offset * 2, length);
        if (bank == 1) {
            field.remove(id);
            field.put(hex(data), memory);
        }
        return true;
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }
}
