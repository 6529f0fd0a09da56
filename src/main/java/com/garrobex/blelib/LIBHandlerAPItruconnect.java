package com.garrobex.blelib;

/**============================================================================
 * Name        : LIBHandlerAPItruconnect.java
 * ============================================================================
 * Description :
 * TruConnect module commands. Each returns an error code (0 = sent).
 * ============================================================================*/
public interface LIBHandlerAPItruconnect {

    int readMode(String bleAddress);

    int writeMode(String bleAddress, int mode);

    int prepareForTilt(String bleAddress);

    int setPrompt(String bleAddress, boolean bEnabled);

    int setEcho(String bleAddress, boolean bEnabled);

    int setResponseHeader(String bleAddress, boolean bEnabled);

    int prepareForConsole(String bleAddress);

    /**
     * Starts reading the module's BLE name; the steps come back through LIBCallbacks.onTruBleName
     */
    int getTruBleName(String bleAddress);
}
