/*
 * Declares the operations a client calls on the device manager. They cover startup and shutdown,
 * Bluetooth discovery and connection, per-device scanner commands, built-in scanner control,
 * data-filter queries and logging. Most per-device calls take the device address as the key and
 * return an int status. init receives the iSdmCallbacks object, which declares the methods that
 * carry connection status and data to the client.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.garrobex.loggerlib.Logger;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;

//=============================================================
public interface iSdmHandler {
    /**
     * Takes the client's callbacks together with a Context and a path, and reports its outcome as
     * an int.
     */
    public int init(Context context, iSdmCallbacks pReader, String path);
    public String getPhoneID();
    public int startWaitConnection();
    public int reconnectLastConnected(boolean old);

    public void setMD5(int a, int b, int c, int d, int e);
    public boolean isGenuine(String a, String b, int bleType);

    public void clearDataInDataFilterEngine();
    public void removeScanFromDataFilterEngine(String data);
    public void setSDMSettingsPassword(boolean login, String password);
    public void showDiscoverListActivity(int main0AndpairedDevices1, String address);
    /**
     * fromScannerOnly narrows what is forgotten for the device at address; the result is an int
     * status.
     */
    public int forgetDevice(String address, boolean fromScannerOnly);
    public SearchableList<SioDevice> getKnownDeviceList(); //List with known devices in SDM module. Not necessary connected!
    public int getBluetoothState(Context context);
    public BluetoothAdapter getBluetoothAdapter(Context context);
    public int checkRegistrationCode(String regcode);
    public void showDeviceManager();
    /**
     * Returns a SearchableList even though the name is singular, so callers must handle zero or
     * several entries.
     */
    public SearchableList<SioDevice> getLastConnectedDeviceInCurSession();
    public boolean isDataFilterEngineSetToNeverPostDuplicates();

    /**
     * Looks up one set of settings by id, while getBuiltInScannersList returns all of them as a
     * SearchableList.
     */
    public BuiltInScannerSettings getBuiltInSettings(int builtInId);
    public SearchableList<BuiltInScannerSettings> getBuiltInScannersList();
    public int sendConstReadModeBuiltIn(int toState, boolean store);
    public int sendScanCommandBuiltIn(int builtinIndex);
    public boolean isCurrentDeviceHasBuiltInScanner();

    /**
     * Each of these returns a SearchableList of SioDevice, the record type that the accessor
     * classes fill.
     */
    public SearchableList<SioDevice> getConnectedDeviceList();
    public SearchableList<SioDevice> getActiveDeviceList();
    public SearchableList<SioDevice> getListLastConnected();

    /**
     * setLogging returns a Logger and setLogger accepts one, so a Logger made by one call can be
     * handed to the other.
     */
    public Logger setLogging(Context pContext, boolean enabled, String path);
    public void setLogger(Logger logger);
    public void deinit();
    public String getSDMVersionInfo();

    /**
     * The shorter overload below omits ScannerParams; this one lets the caller pass scanner
     * parameters with the connection request.
     */
    public int connect(String address, String secureToken, int bleType, ScannerParams scannerParams);
    public int connect(String address, String secureToken, int bleType);
    public int disconnect(String address);
    public int getSN(String address);
    public int setRTS(String address, boolean rts);
    public int setRawMode(String address, boolean enabled);
    public int setConstantRead(String address, boolean enabled);
    public int sendScanCommand(String address);
    public int reconfigScanner(String address);
    public int writeTag(String address, int bank, String data, String password);
    public int writeEPC(String address, String data);
    public int stopWriteEPC(String address);
    public int readUserData(String address, int bank, int sizes, String password);
    public int writeUserData(String address, String data);
    /**
     * Unlike the per-device commands, this takes no address, and the epoch value arrives as a
     * String rather than a number.
     */
    public int sendSetTime(String epoch);
    public void stopProcessConnection();

    public ScannerParams getScannerSettings(String address);
    public int setScannerSettings(String address, ScannerParams scannerParams); //Set parameters of connected scanner
    public ScannerCommonParams getScannerCommonSettings(); //Get parameters of scanner vendor (general params)
    public int setScannerCommonSettings(ScannerCommonParams scannerCommonParams); //Set parameters of scanner vendor (general params)
    public int setRTSpulse(String address, int duration);

    /**
     * Both NDEF writes take raw bytes, while writeTag and writeUserData take String data.
     */
    public int writeNDEF(String address, byte[] data);
    public int writeNDEFWithReadCheck(String address, byte[] data);
    public int sendConstReadMode(String address, boolean store);
    public boolean isScannerSupportSoftTrigger(String address);
    public void showScannerSettings(String address);

    public boolean isScanFiltered(String data); //check if data is filtered by SDM
    public boolean isScanFilteredByFilterTable(String data); //check if data is filtered by Filter Table
    /**
     * Sends an arbitrary byte array to the device at address and returns an int status.
     */
    public int sendCommand(String address, byte[] bytes);
}
