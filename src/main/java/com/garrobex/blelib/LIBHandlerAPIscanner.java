package com.garrobex.blelib;

/**============================================================================
 * Name        : LIBHandlerAPIscanner.java
 * ============================================================================*/
public interface LIBHandlerAPIscanner {

    /**
     * check whenever aquiring of BLE devices is still going on or not
     */
    public boolean isScanning();

    /**
     * Start scanning for BLE devices
     */
    boolean startBLEScan();

    /**
     * Start scanning for BLE devices
     * @param SCAN_PERIOD - scan period
     */
    boolean startBLEScan(long SCAN_PERIOD);

    /**
     * stop scanning, if it is running
     */
    boolean stopBLEScan();

    /**
     * setting the callback interface
     * @param callbacks - callbacks to be registered
     */
    public void SetCallbacksScanner(LIBCallbacksScanner callbacks);

    /**
     * unregister the callback interface
     * @param callbacks - callbacks to unregister
     */
    public void UnregisterCallbacksScanner(LIBCallbacksScanner callbacks);

}
