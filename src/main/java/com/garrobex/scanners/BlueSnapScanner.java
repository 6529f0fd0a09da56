package com.garrobex.scanners;

import android.content.Context;

public class BlueSnapScanner extends Bridge  {
    /**
     * Only code 0 has an entry, so sendCommand with any other code throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final byte[][] CMD_DATA = {
            new byte[0],//CMD_NONE = 0;
    };

    BlueSnapScanner(String strScannerName, String strRemoteScannerName, ScannerCallbacks  scannerCallbacks, int iId, Context ctx) {
        super(strScannerName, strRemoteScannerName, scannerCallbacks, iId, ctx);

        attachRemoteDevice(m_strRemoteScannerName);
        m_iScannerType = 101;
        m_iStartByte = 0x0;
        m_iActionByte = 0xD; // CR corresponding to CTRL-M
        ScannerHandler.gLogger.putt("BlueSnap scanner object created\n");
    }

    protected void sendCommand(int iCmd) {
        ScannerHandler.gLogger.putt("BlueSnapScanner.sendCommand\n");
        super.sendCommand(iCmd);
        sendData(CMD_DATA[iCmd]);
    }

    /**
     * An empty buffer returns false and leaves all state untouched. Otherwise the saved data is
     * cleared whether or not a packet completed.
     */
    protected boolean parsePacket(ByteArrayBuffer baBuf) {

        ScannerHandler.gLogger.putt("BlueSnapScanner.parsePacket\n");
        boolean blnReturn = false;

        if(baBuf.length() > 0) {
            // m_baTrueData is refilled from this chunk only, never accumulated here.
            m_strTrueData = new String(baBuf.toByteArray());
            //clearing the true data
            m_baTrueData.clear();
            //transferring from baBuf to m_baTrueData
            m_baTrueData.append(baBuf.toByteArray(), 0, baBuf.length());

            //Append true data to the packet coming from remote, which may or may not have started and ended
            attachPacketFromRemote(m_baTrueData);

            if(parsePacketFromRemote()) {
                blnReturn = true;
            }

            m_strSavedData.clear();
        }

        return blnReturn;
    }

}
