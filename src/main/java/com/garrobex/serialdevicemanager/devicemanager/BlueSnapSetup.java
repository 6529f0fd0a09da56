package com.garrobex.serialdevicemanager.devicemanager;

/**
 * A BlueSnap setup the user entered, waiting for the BlueSnap to connect: mBSmode is the setup
 * command (0 none), then the remote address, PIN and link options to write to it.
 */
public class BlueSnapSetup {
    public int mBSmode = 0;
    public String m_strBsRemoteAddr = "";
    public String m_strBsPin = "";
    public boolean m_bBsAutoConnect = false;
    public boolean m_bBsAuthen = false;
}
