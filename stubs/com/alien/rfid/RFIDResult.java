/*
 * Stand-in for Alien's RFID SDK of the H450 handheld (a device vendor's code that no registry
 * serves): the built-in reader with the tags in its field, which a test or run puts there with
 * RFID.putTagInField.
 */
package com.alien.rfid;

public class RFIDResult {
    private final Object data;

    RFIDResult(Object data) {
        this.data = data;
    }

    public boolean isSuccess() {
        return data != null;
    }

    public Object getData() {
        return data;
    }
}
