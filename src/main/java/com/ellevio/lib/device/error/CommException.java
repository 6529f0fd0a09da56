package com.ellevio.lib.device.error;

import com.ellevio.lib.reader.device.type.ReaderError;

/**
 * Carries a ReaderError. No message is set, so toString() shows only the error.
 */
public class CommException extends Exception {

    private ReaderError error;

    public CommException(ReaderError error) {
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
