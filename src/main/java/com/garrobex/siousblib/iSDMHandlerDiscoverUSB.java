package com.garrobex.siousblib;

/**
 * How a screen asks for USB serial devices: register for their events, then have the attached
 * ones reported.
 */
public interface iSDMHandlerDiscoverUSB {
    void setCallbacksDiscoverUSB(iSDMCallbackDiscoverUSB cb);

    void postListOfAttachedUSBDevices();
}
