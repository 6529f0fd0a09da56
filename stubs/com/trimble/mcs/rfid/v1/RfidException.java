/*
 * Stand-in for Trimble's RFID SDK of the Juno T41 (a device vendor's code that no registry serves).
 * Like the real service it reports by broadcast: scanning started and stopped, and each tag
 * scanned while scanning, which a test or run puts in the field with RfidManager.putTagInField.
 */
package com.trimble.mcs.rfid.v1;

public class RfidException extends Exception {
    public RfidException(String message) {
        super(message);
    }
}
