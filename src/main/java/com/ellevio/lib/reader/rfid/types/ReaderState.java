package com.ellevio.lib.reader.rfid.types;

/**
 * Connection state of the RFID module.
 */
public enum ReaderState {
    Disconnected(0),
    Connecting(1),
    Connected(2);

    private final int code;

    ReaderState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
