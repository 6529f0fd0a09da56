/*
 * Stand-in for Alien's RFID SDK of the H450 handheld (a device vendor's code that no registry
 * serves): the built-in reader with the tags in its field, which a test or run puts there with
 * RFID.putTagInField.
 */
package com.alien.rfid;

public class ReaderException extends Exception {
    public ReaderException(String message) {
        super(message);
    }
}
