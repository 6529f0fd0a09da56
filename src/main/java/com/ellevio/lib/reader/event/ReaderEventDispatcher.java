/*
 * Relays reader events from Reader.handleMessage to the ReaderListener callbacks, one method per
 * event kind. All four methods pick the tail entry of the inherited listeners list, so earlier
 * registrations receive nothing. An empty list or a null tail entry means the event is dropped
 * silently. Any Exception thrown by the callback is caught and logged here, so it does not
 * propagate into handleMessage.
 */
package com.ellevio.lib.reader.event;

import com.ellevio.lib.common.ListenerList;
import com.ellevio.lib.log.Log2;
import com.ellevio.lib.reader.Reader;
import com.ellevio.lib.reader.rfid.types.ReaderAction;
import com.ellevio.lib.reader.rfid.types.ReaderError;
import com.ellevio.lib.reader.rfid.types.ReaderState;

public class ReaderEventDispatcher extends ListenerList<ReaderListener> {

    private static final String TAG = ReaderEventDispatcher.class.getSimpleName();

    // Only the most recently added listener receives the event
    public void notifyStateChanged(Reader module, ReaderState state) {
        // size() - 1 is -1 for an empty list, so the guard below skips delivery.
        int i = listeners.size() - 1;
        if (i >= 0) {
            ReaderListener handler = listeners.get(i);
            // A null entry is skipped rather than falling back to an earlier listener.
            if (handler != null) {
                try {
                    handler.onReaderStateChanged(module, state);
                } catch (Exception e) {
                    Log2.exception(TAG, e, "ERROR. Failed to raise RFID Reader state changed (%s, %s)", module, state);
                }
            }
        }
    }

    public void notifyActionChanged(Reader module, ReaderAction action) {
        int i = listeners.size() - 1;
        if (i >= 0) {
            ReaderListener handler = listeners.get(i);
            if (handler != null) {
                try {
                    handler.onReaderActionChanged(module, action);
                } catch (Exception e) {
                    Log2.exception(TAG, e, "ERROR. Failed to raise RFID Reader action changed (%s, %s)", module, action);
                }
            }
        }
    }

    /**
     * rssi and distance arrive already scaled by Reader.handleMessage; they are also logged with
     * two decimals if the callback fails.
     */
    public void notifyReadTag(Reader module, String epc, float rssi, float distance) {
        int i = listeners.size() - 1;
        if (i >= 0) {
            ReaderListener handler = listeners.get(i);
            if (handler != null) {
                try {
                    handler.onReaderReadTag(module, epc, rssi, distance);
                } catch (Exception e) {
                    Log2.exception(TAG, e, "ERROR. Failed to raise RFID Reader read tag (%s, %s, %.2f, %.2f)", module, epc, rssi, distance);
                }
            }
        }
    }

    public void notifyResult(Reader module, ReaderError error, ReaderAction action, String epc, String data, float rssi, float distance) {
        int i = listeners.size() - 1;
        if (i >= 0) {
            ReaderListener handler = listeners.get(i);
            if (handler != null) {
                try {
                    handler.onReaderResult(module, error, action, epc, data, rssi, distance);
                } catch (Exception e) {
                    Log2.exception(TAG, e, "ERROR. Failed to raise RFID Reader result (%s, %s, %s, %s, %s, %.2f, %.2f)",
                            module, error, action, epc, data, rssi, distance);
                }
            }
        }
    }
}
