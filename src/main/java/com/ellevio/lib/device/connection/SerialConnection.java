/*
 * Opens a serial port from a stored port name and baud rate, hands its input and output streams to
 * the inherited fields that StreamConnection exposes, and reports Connecting, Connected and
 * Disconnected through the inherited setState. The port field serves as the open flag: connect
 * opens only when it is null, and disconnect acts only when it is set. Disconnect clears the port
 * again so a later connect can reopen it.
 */
package com.ellevio.lib.device.connection;

import com.ellevio.lib.log.Logger;
import com.ellevio.lib.rfid.LogLevel;
import com.ellevio.lib.reader.rfid.types.ReaderState;
import com.ellevio.lib.system.comm.SerialPort;

import java.io.IOException;

public class SerialConnection extends StreamConnection {

    private static final String logTag = SerialConnection.class.getSimpleName();

    private SerialPort port = null;
    private String portName;
    private int baudRate;

    /**
     * The empty name and zero baud rate are kept as they are, and connect still tries to open a
     * port with them.
     */
    public SerialConnection() {
        super();
        this.input = null;
        this.output = null;
        this.portName = "";
        this.baudRate = 0;
    }

    public SerialConnection(String portName, int baudRate) {
        super();
        this.input = null;
        this.output = null;
        this.portName = portName;
        this.baudRate = baudRate;
    }

    public boolean connect() {
        boolean result = false;
        setState(ReaderState.Connecting);

        // If a port is already held, this call does not reopen it: it closes the current port and
        // returns false, so the state goes from Connecting to Disconnected.
        if (port != null) {
            Logger.error(logTag, "ERROR. connect() - Failed to already opened serial port");
            disconnect();
        } else {
            port = new SerialPort(portName, baudRate);
            if (!port.open()) {
                Logger.error(logTag, "ERROR. connect() - Failed to open serial port [%s, %d]", portName, baudRate);
                // Cleared so the next connect attempt builds a fresh port instead of taking the
                // already-open branch.
                port = null;
                setState(ReaderState.Disconnected);
            } else {
                input = port.getInputStream();
                output = port.getOutputStream();

                if (LogLevel.isEnabled(4)) {
                    Logger.info(logTag, "INFO. connect()");
                }
                setState(ReaderState.Connected);
                result = true;
            }
        }
        return result;
    }

    /**
     * Does nothing when no port is held. A stream that fails to close is only logged and is still
     * dropped, so the port itself is closed afterwards.
     */
    public void disconnect() {
        if (port != null) {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    Logger.exception(logTag, ex, "ERROR. disconnect() - Failed to close read stream");
                }
                input = null;
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ex) {
                    Logger.exception(logTag, ex, "ERROR. disconnect() - Failed to close write stream");
                }
                output = null;
            }

            port.close();
            port = null;

            if (LogLevel.isEnabled(4)) {
                Logger.info(logTag, "INFO. disconnect()");
            }
            setState(ReaderState.Disconnected);
        }
    }

}
