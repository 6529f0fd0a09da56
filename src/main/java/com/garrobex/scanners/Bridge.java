/*
 * Forwards scanner work to a ScannerHandler built for a remote device: attachRemoteDevice creates
 * it, and the packet and data methods delegate to it, with the data calls falling back to the base
 * values until it exists.
 */
package com.garrobex.scanners;

import android.content.Context;

public class Bridge extends Scanner {
    /**
     * Static, so shared by all instances; set it before attachRemoteDevice.
     */
    protected static String m_strRemoteScannerName = "";

    protected ScannerCommands m_Scanner = null;

    Context mContext;
    Bridge(String deviceAddress, String remoteScannerName, ScannerCallbacks callbacks, int debugFlags, Context context){
        super(deviceAddress, remoteScannerName, callbacks, debugFlags);
        mContext = context;
    }

    //Name of the remote scanner to attach:
    public static void setRemoteScannerName (String RemoteScannerName){
        m_strRemoteScannerName = RemoteScannerName;
    }

    //Remote device attached:
    void attachRemoteDevice(String deviceAddress){
        ScannerHandler.gLogger.putt("Bridge.attachRemoteDevice: %s\n", deviceAddress);
        // The handler uses this bridge's m_DeviceAddr; the argument is only logged.
        m_Scanner = new ScannerHandler(m_DeviceAddr, m_strRemoteScannerName, "", m_Callbacks, 2, ScannerHandler.gLogger, mContext);
    }

    /**
     * Needs attachRemoteDevice first, as m_Scanner starts null.
     */
    protected boolean parsePacketFromRemote() {
        ScannerHandler.gLogger.putt("Bridge.attachRemoteDevice\n");
        return m_Scanner.parse();
    }

    protected void attachPacketFromRemote(ByteArrayBuffer have) {
        m_Scanner.attach(have);
    }
    @Override
    public String getData (){
        return m_Scanner != null ? m_Scanner.getData() : super.getData();
    }
    @Override
    public ByteArrayBuffer getDataArray(){
        return m_Scanner != null ? m_Scanner.getDataArray() : m_baTrueData;
    }

}
