/*
 * Stand-in for Alien's RFID SDK of the H450 handheld (a device vendor's code that no registry
 * serves): the built-in reader with the tags in its field, which a test or run puts there with
 * RFID.putTagInField.
 */
package com.alien.rfid;

public class RFIDReader {
    private RFIDCallback inventoryCallback;

    public String getInfo(RFIDInfo info) {
        return info.name();
    }

    public synchronized boolean isRunning() {
        return inventoryCallback != null;
    }

    /** Reads one tag in the field. */
    public RFIDResult read() throws ReaderException {
        synchronized (RFID.field) {
            return RFID.field.isEmpty() ? new RFIDResult(null) : new RFIDResult(new Tag(RFID.field.get(0)));
        }
    }

    /** Reports the tags in the field, then each one that comes, until stop(). */
    public void inventory(RFIDCallback callback) throws ReaderException {
        synchronized (this) {
            inventoryCallback = callback;
        }
        synchronized (RFID.field) {
            for (String epc : RFID.field) {
                callback.onTagRead(new Tag(epc));
            }
        }
    }

    public synchronized void stop() throws ReaderException {
        inventoryCallback = null;
    }

    public synchronized void close() {
        inventoryCallback = null;
    }

    void tagArrived(String epc) {
        RFIDCallback callback;
        synchronized (this) {
            callback = inventoryCallback;
        }
        if (callback != null) {
            callback.onTagRead(new Tag(epc));
        }
    }
}
