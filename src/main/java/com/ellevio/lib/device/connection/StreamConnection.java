/*
 * Base for connections whose input and output streams are set by subclasses. It tracks a
 * ReaderState and tells one optional listener about each change of state.
 */
package com.ellevio.lib.device.connection;

import com.ellevio.lib.log.Logger;
import com.ellevio.lib.device.connection.listener.StateListener;
import com.ellevio.lib.reader.rfid.types.ReaderState;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class StreamConnection {

    private static final String logTag = StreamConnection.class.getSimpleName();

    protected InputStream input;
    protected OutputStream output;

    protected StateListener listener = null;
    protected ReaderState state = ReaderState.Disconnected;

    public InputStream getInput() { return input; }
    public OutputStream getOutput() { return output; }

    protected void setState(final ReaderState state) {
        // Repeated states are dropped, so the listener hears only real transitions. Each notice
        // runs on its own new thread, so notices may arrive out of order and after setState has
        // returned.
        if (this.state == state) return;

        Logger.info(logTag, "INFO. setState(%s)", state);
        this.state = state;

        if (listener != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    listener.onStateChanged(state);
                }
            }).start();
        }
    }

    public void setListener(StateListener listener) {
        this.listener = listener;
    }

}
