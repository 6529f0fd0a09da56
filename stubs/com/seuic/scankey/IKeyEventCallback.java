/*
 * Stand-in for SEUIC's scan key service (a device vendor's code that no registry serves): it
 * reports the hardware keys that a test or run presses with ScanKeyService.press.
 */
package com.seuic.scankey;

public interface IKeyEventCallback {
    void onKeyDown(int keyCode);

    void onKeyUp(int keyCode);

    /** The service's callback binding: what a client implements. */
    abstract class Stub implements IKeyEventCallback {
    }
}
