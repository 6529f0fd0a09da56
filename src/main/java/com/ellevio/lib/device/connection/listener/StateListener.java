/*
 * Callback for connection state changes, run on a separate thread.
 */
package com.ellevio.lib.device.connection.listener;

import com.ellevio.lib.reader.rfid.types.ReaderState;

public interface StateListener {

    void onStateChanged(ReaderState state);

}
