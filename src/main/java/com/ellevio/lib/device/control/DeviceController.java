/*
 * Builds a PacketReader over the given stream connection and keeps it; the controller holds no
 * other state.
 */
package com.ellevio.lib.device.control;

import com.ellevio.lib.device.connection.StreamConnection;
import com.ellevio.lib.reader.protocol.PacketReader;

public class DeviceController {

    private static final String logTag = DeviceController.class.getSimpleName();

    private PacketReader reader;

    public DeviceController(StreamConnection connection) {
        super();
        reader = new PacketReader(connection);
    }

}
