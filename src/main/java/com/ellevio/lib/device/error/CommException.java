package com.ellevio.lib.device.error;

import com.ellevio.lib.reader.rfid.types.ReaderError;

/**
 * Carries a ReaderError; the error's name is also the message.
 */
public class CommException extends Exception {

    private ReaderError error;

    public CommException(ReaderError error) {
        super(String.valueOf(error));
        this.error = error;
    }

    public ReaderError getError() {
        return error;
    }

    @Override
    public String toString() {
        return error.toString();
    }

}
