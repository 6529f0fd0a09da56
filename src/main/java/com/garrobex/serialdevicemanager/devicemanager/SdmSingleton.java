/*
 * Hands out one lazily created SdmHandler; synchronized so concurrent first calls build only one.
 */
package com.garrobex.serialdevicemanager.devicemanager;

public class SdmSingleton {
    private static SdmHandler ourInstance;

    public synchronized static SdmHandler getInstance() {
        if(ourInstance == null){
            ourInstance = new SdmHandler();
        }
        return ourInstance;
    }
}
