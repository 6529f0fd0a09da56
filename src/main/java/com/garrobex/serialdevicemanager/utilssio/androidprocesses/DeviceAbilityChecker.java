/*
 * Answers, from a device name, whether the reader can write user data, NDEF records or EPC codes,
 * by checking the name against ScannerHandler's per-model tests. Each check returns true at the
 * first model that matches and false when none match.
 */
package com.garrobex.serialdevicemanager.utilssio.androidprocesses;

import com.garrobex.scanners.ScannerHandler;

public class DeviceAbilityChecker {
    public static boolean isDeviceCanWriteUD(String name) {
        if (ScannerHandler.isDeviceScanfobUHF(name))
            return true;
        if (ScannerHandler.isDeviceScanfobHF(name))
            return true;
        if (ScannerHandler.isDeviceU1862(name))
            return true;
        if (ScannerHandler.isDeviceRS4(name))
            return true;
        if (ScannerHandler.isDeviceDX1(name))
            return true;
        if (ScannerHandler.isDeviceNF2(name))
            return true;
        return false;
    }
    /**
     * Only two models pass here, and both also pass the user-data check above.
     */
    public static boolean isDeviceCanWriteNDEF(String name) {
        if (ScannerHandler.isDeviceRS4(name))
            return true;
        if (ScannerHandler.isDeviceNF2(name))
            return true;
        return false;
    }
    /**
     * The UHF readers with a writeEPC.
     */
    public static boolean isDeviceCanWritEPC(String name) {
        if (ScannerHandler.isDeviceScanfobUHF(name))
            return true;
        if (ScannerHandler.isDeviceIP30(name))
            return true;
        if (ScannerHandler.isDeviceU1862(name))
            return true;
        return false;
    }
}
