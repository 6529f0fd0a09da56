/*
 * Stand-in for the handheld's UART to the built-in UHF module (device code). Each port path is a
 * line in memory: what the library writes arrives at the line's module side, and what the module
 * side sends comes out of the port's input stream. A test or run plays the module through
 * SerialPort.line(path).
 */
package com.ellevio.lib.system.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class SerialPort {

    /** One direction of a line: bytes written wait until read. */
    public static class Pipe {
        private final java.io.ByteArrayOutputStream pending = new java.io.ByteArrayOutputStream();

        public synchronized void write(byte[] b, int off, int len) {
            pending.write(b, off, len);
            notifyAll();
        }

        public synchronized int available() {
            return pending.size();
        }

        /** Reads up to len bytes, waiting at most timeoutMillis for the first; -1 if none came. */
        public synchronized int read(byte[] b, int off, int len, long timeoutMillis) {
            long end = System.currentTimeMillis() + timeoutMillis;
            while (pending.size() == 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return -1;
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    return -1;
                }
            }
            byte[] data = pending.toByteArray();
            int n = Math.min(len, data.length);
            System.arraycopy(data, 0, b, off, n);
            pending.reset();
            pending.write(data, n, data.length - n);
            return n;
        }
    }

    /** Both directions of one port path. */
    public static class Line {
        public final Pipe toModule = new Pipe();
        public final Pipe fromModule = new Pipe();
    }

    private static final Map<String, Line> lines = new HashMap<>();

    public static synchronized Line line(String path) {
        Line line = lines.get(path);
        if (line == null) {
            line = new Line();
            lines.put(path, line);
        }
        return line;
    }

    private final String path;
    private final int baudRate;
    private Line line;

    public SerialPort(String path, int baudRate) {
        this.path = path;
        this.baudRate = baudRate;
    }

    /** Opens the line; a path the device does not have (empty) fails. */
    public boolean open() {
        if (path == null || path.isEmpty() || baudRate <= 0) {
            return false;
        }
        line = line(path);
        return true;
    }

    public InputStream getInputStream() {
        final Pipe pipe = line.fromModule;
        return new InputStream() {
            @Override
            public int read() {
                byte[] one = new byte[1];
                return pipe.read(one, 0, 1, Long.MAX_VALUE / 2) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) {
                return pipe.read(b, off, len, Long.MAX_VALUE / 2);
            }

            @Override
            public int available() {
                return pipe.available();
            }
        };
    }

    public OutputStream getOutputStream() {
        final Pipe pipe = line.toModule;
        return new OutputStream() {
            @Override
            public void write(int b) {
                pipe.write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                pipe.write(b, off, len);
            }
        };
    }

    public void close() {
        line = null;
    }
}
