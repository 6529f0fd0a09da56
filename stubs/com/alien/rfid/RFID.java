/*
 * Stand-in for Alien's RFID SDK of the H450 handheld (a device vendor's code that no registry
 * serves): the built-in reader with the tags in its field, which a test or run puts there with
 * RFID.putTagInField.
 */
package com.alien.rfid;

import java.util.ArrayList;
import java.util.List;

public class RFID {
    static final List<String> field = new ArrayList<>();
    private static RFIDReader reader;

    public static synchronized RFIDReader open() throws ReaderException {
        if (reader == null) {
            reader = new RFIDReader();
        }
        return reader;
    }

    /** The device side: a tag comes into the reader's field. */
    public static void putTagInField(String epc) {
        synchronized (field) {
            field.add(epc);
        }
        if (reader != null) {
            reader.tagArrived(epc);
        }
    }
}
