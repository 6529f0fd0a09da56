/*
 * Shared constants for the USB library: the permission broadcast action, numeric codes for
 * assigned device types with their display names, and the Message what-codes for received data and
 * connection status.
 */
package com.garrobex.siousblib;

public class ConstantsUSB {
    public static final String ACTION_USB_PERMISSION = "com.garrobex.siousblib.USB_PERMISSION";

    public static final int ASSIGNED_USB_DEVICE_NF2 = 1;
    public static final int ASSIGNED_USB_DEVICE_DX1 = 2;

    public static final int ASSIGNED_USB_DEVICE_SCANFOB_UHF =   5;
    public static final int ASSIGNED_USB_DEVICE_SCANFOB_HF =    6;
    public static final int ASSIGNED_USB_DEVICE_ICEKEY_UHF =    7;

    /**
     * The index is the type code, e.g. 5 gives Scanfob-UHF and 7 gives ICEKEY UHF.
     */
    public static final String[] ASSIGNED_USB_DEVICE_NAMES =
            {"Undefined",  "idChamp NF2-5011", "idChamp DX1",
                "idChamp Ultra-RSA", "Scanfob-Scanner", "Scanfob-UHF", "Scanfob-HF", "ICEKEY UHF"};

    public static final int MSG_RECEIVE_DATA = 112;
    public static final int MSG_CONNECTION_STATUS = 113;

}
