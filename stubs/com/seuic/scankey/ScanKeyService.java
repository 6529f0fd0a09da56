/*
 * Stand-in for SEUIC's scan key service (a device vendor's code that no registry serves): it
 * reports the hardware keys that a test or run presses with ScanKeyService.press.
 */
package com.seuic.scankey;

import java.util.HashMap;
import java.util.Map;

public class ScanKeyService {
    private static ScanKeyService instance;
    private final Map<IKeyEventCallback, String> callbacks = new HashMap<>();

    public static synchronized ScanKeyService getInstance() {
        if (instance == null) {
            instance = new ScanKeyService();
        }
        return instance;
    }

    /** @param keys the key codes to report, comma separated */
    public synchronized void registerCallback(IKeyEventCallback callback, String keys) {
        callbacks.put(callback, "," + keys + ",");
    }

    public synchronized void unregisterCallback(IKeyEventCallback callback) {
        callbacks.remove(callback);
    }

    /** The device side: a key goes down and up. */
    public void press(int keyCode) {
        Map<IKeyEventCallback, String> targets;
        synchronized (this) {
            targets = new HashMap<>(callbacks);
        }
        for (Map.Entry<IKeyEventCallback, String> entry : targets.entrySet()) {
            if (entry.getValue().contains("," + keyCode + ",")) {
                entry.getKey().onKeyDown(keyCode);
                entry.getKey().onKeyUp(keyCode);
            }
        }
    }
}
