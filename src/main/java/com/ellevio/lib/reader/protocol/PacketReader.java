/*
 * Holds a stream connection together with a worker thread reference and a running flag, which the
 * constructor sets to no thread and not running.
 */
package com.ellevio.lib.reader.protocol;

import com.ellevio.lib.device.connection.StreamConnection;

public class PacketReader {

    private static final String TAG = PacketReader.class.getSimpleName();

    private StreamConnection source;
    private Thread thread;
    private boolean running;

    public PacketReader(StreamConnection source) {
        this.source = source;
        this.thread = null;
        this.running = false;
    }


}
