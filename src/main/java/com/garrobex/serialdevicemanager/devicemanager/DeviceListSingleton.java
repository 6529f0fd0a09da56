/*
 * Keeps the in-memory list of SioDevice records in step with the SQLiteDevices database behind one
 * shared instance. The constructor loads every stored row, trims over-long BLE names of type 8
 * devices, drops rows with an empty address and seeds the common scan settings from the first
 * device. The setters look a device up by address, change the in-memory object and write the same
 * field to its database row; list and settings changes are also announced through CallbacksSender.
 * deinit writes current-session connect times to the database, and getInstance(boolean) calls it
 * before an instance is replaced.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.content.Context;
import android.util.Log;

import com.garrobex.blelib.truconnect.Converters;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;

import java.util.ArrayList;
import java.util.Collections;

public class DeviceListSingleton {

    /**
     * Holds every known device, reachable both by position and by address string; getDeviceList
     * hands out this same object, so callers see later changes made through this class.
     */
    private SearchableList<SioDevice> mDeviceList;
    private SQLiteDevices sqlDevices;
    /**
     * Scan-event settings kept equal across devices: setCommonScanParams writes them into every
     * device and addDevice copies them into each new one.
     */
    ScannerCommonParams mCommonScanParams;
    /**
     * Created with its field defaults; no code here loads it from the database, and
     * getCommonParams returns this same object for callers to edit.
     */
    SdmCommonParams mSdmCommonParams;

    /**
     * Created lazily by getInstance and replaced by getInstance(boolean).
     */
    private static DeviceListSingleton ourInstance = null;

    /**
     * The first call builds the instance, which also loads all devices from the database; later
     * calls return the same object.
     */
    public static DeviceListSingleton getInstance() {
        if (ourInstance == null) {
            Log.d("SerialDeviceManager", "ourInstance == null");
            ourInstance = new DeviceListSingleton();
        }
        else
            Log.d("SerialDeviceManager", "ourInstance != null");
        return ourInstance;
    }

    /**
     * Used to create a new single object after deleting the old one
     * @param bCreate does not matters, just to change the signature
     * @return the new instance
     */
    public static DeviceListSingleton getInstance(boolean bCreate) {
        // The old instance is deinitialised first so its session connect times reach the database
        // before the new instance reads the rows back in loadDevicesFromDb.
        if (ourInstance != null) {
            Log.d("SerialDeviceManager", "bCreate.deinit. ourInstance != null");
            ourInstance.deinit(null);
            ourInstance = null;
        }
        Log.d("SerialDeviceManager", "bCreate ");
        ourInstance = new DeviceListSingleton();
        return ourInstance;
    }

    private DeviceListSingleton() {
        Log.d("SerialDeviceManager", "DeviceListSingleton()");

        mDeviceList = new SearchableList<>();
        sqlDevices = new SQLiteDevices();
        mCommonScanParams = new ScannerCommonParams();
        mSdmCommonParams = new SdmCommonParams();
        // Must run last, because loadDevicesFromDb writes the first device's settings into
        // mCommonScanParams, which has to exist by then.
        loadDevicesFromDb();
    }

    public void openDevicesDatabase()
    {
        sqlDevices.openDevicesDatabase();
    }
    public ScannerCommonParams getCommonScanParams() {
        return mCommonScanParams;
    }

    /**
     * Returns the held object itself, so changes a caller makes to it are seen by every other
     * holder.
     */
    public SdmCommonParams getCommonParams() { return mSdmCommonParams; }


    /**
     * Persists connect times changed during the current session; getInstance(boolean) relies on
     * this before dropping the instance.
     */
    public void deinit(Context c) {
        //Save last_connect time in database
        updateLastConnectionWithCurrentSession();
        Log.d("SerialDeviceManager", "DeviceListSingleton.deinit()");
    }

    public void UpdateListLastConnected() {
    }

    /**
     * Load all devices from database
     */
    private void loadDevicesFromDb() {
        mDeviceList.clear();

            // getAll supplies a fresh list that takes the place of the empty one built by the
            // constructor.
            mDeviceList = sqlDevices.getAll();

            //find defective devices (if any) and fix or remove

            for (int i = mDeviceList.size() - 1; i >= 0; i--) {
                SioDevice d = mDeviceList.get(i);
                // Only devices whose BLE type is 8 get their BLE name checked and trimmed.
                if(d.getBLEtype() == 8)
                    FixWrong1862bleName(d);

                String addr = d.getDeviceAddr();
                // An empty address cannot serve as a lookup key, so such rows are removed from
                // both the list and the database.
                if (addr.equals(""))
                {
                    mDeviceList.remove(addr);
                    sqlDevices.deleteDeviceFromDb(addr);
                }

            }

            // The first device's ScannerParams become the common settings; since
            // setCommonScanParams and addDevice write the same common values into every device,
            // any one device carries them.
            if (mDeviceList.size() > 0) {
                SioDevice device = mDeviceList.get(0);
                if (device != null) {
                    ScannerParams params = device.getScannerParams();
                    if (params != null) {
                        mCommonScanParams.bAutoReconnect = params.bAutoReconnect;
                        mCommonScanParams.bSowBatt = params.show_batt;
                        mCommonScanParams.bVibrateOnScan = params.bVibrateOnScan;
                        mCommonScanParams.strSoundOnScan = params.strSoundOnScan;
                    }
                }
            }

        // Builds one log entry listing every loaded device, numbered from 1.
        String sMsg = String.format("SDM.loadDevicesFromDb: %d\n", mDeviceList.size());
        String s;
        for(int i=0; i<mDeviceList.size(); i++)
        {
            SioDevice dev = mDeviceList.get(i);
            s = String.format("%d. Addr:%s Active:%B DevType:%d BleType:%d Name:%s BleName:%s \n", i+1, dev.getDeviceAddr(), dev.getActive(), dev.getDeviceType(), dev.getBLEtype(),
                   dev.getDeviceName(), dev.getBleName());
            sMsg += s;
        }
        SdmHandler.gLogger.putt("%s\n", sMsg);
    }

    /**
     * Fixes a wrong BLE name that has a second name appended after the first one.
     * If more than 32 characters follow the second dot, the name is cut to the first
     * 32 of them; the corrected BLE name is saved.
     * @param dev - device
     */
    void FixWrong1862bleName(SioDevice dev) {
        String addr = dev.getDeviceAddr();
        String devName = dev.getDeviceName();
        String bleName = dev.getBleName();

        if (bleName == null) {
            bleName = "";
        }
        SdmHandler.gLogger.putt("DeviceListSingleton.FixWrong1862bleName.[%s - %s]\nBleName=%s\n", addr, devName, bleName);
        // The check runs after the null-to-empty substitution, so a null name is logged as empty
        // and then left untouched.
        if (bleName != null && bleName.length() > 0) {
            int nIndexStart = bleName.indexOf(".");
            // No dot, or a dot at index 0, leaves the name as is; the later check likewise skips a
            // second dot that directly follows the first.
            if (nIndexStart > 0)
            {
                nIndexStart++;
                int nSubStringProcessed = nIndexStart;
                String s = bleName.substring(nSubStringProcessed);
                int ord = s.indexOf(".");
                if (ord > 0)//Second name is presented
                {
                    // For "ab.cd." followed by 40 characters: the first dot is at 2, so processing
                    // starts at 3; the second dot is 2 further on, so the tail starts at 6; 40
                    // exceeds 32, so the name is cut to its first 38 characters.
                    nSubStringProcessed += ord + 1;
                    s = bleName.substring(nSubStringProcessed);
                    if (s.length() > 32)
                    {
                        bleName = bleName.substring(0, nSubStringProcessed + 32);
                        dev.setBleName(bleName);
                        SdmHandler.gLogger.putt("DeviceListSingleton.FixWrong1862bleName. NewName[l=%d]:\n%s\n",  bleName.length(), bleName);
                        // Only a name that was actually cut is written back, both to the object
                        // and to its database row.
                        sqlDevices.updateBleNameInDB(addr, bleName);
                    }
                }
            }
        }
    }
    /**
     * Update scanner common parameters.
     * update parameters for every device and update these parameters to database
     * @param commonScanParams common parameters describing how programm is working after scan event
     */
    public void setCommonScanParams(ScannerCommonParams commonScanParams) {
        SdmHandler.gLogger.putt("DeviceListSingleton.setCommonScanParams: AutoReconnect:%B, ShowPattery:%B VibrateOnScan:%B strSoundOnScan:%s\n",
                commonScanParams.bAutoReconnect, commonScanParams.bSowBatt, commonScanParams.bVibrateOnScan, commonScanParams.strSoundOnScan);
        // Copies field by field into the held object, so the caller's instance is not kept and
        // existing holders of mCommonScanParams see the new values.
        mCommonScanParams.bVibrateOnScan = commonScanParams.bVibrateOnScan;
        mCommonScanParams.bSowBatt = commonScanParams.bSowBatt;
        mCommonScanParams.bAutoReconnect = commonScanParams.bAutoReconnect;
        mCommonScanParams.strSoundOnScan = commonScanParams.strSoundOnScan;

        // Each stored device gets the same four values in memory and in its database row; one
        // onUpdatedScannerCommonSettings callback follows the whole loop.
        for (int i=0; i<mDeviceList.size(); i++) {
            SioDevice d = mDeviceList.get(i);
            if(d != null) {
                ScannerParams params = d.getScannerParams();
                params.bVibrateOnScan = commonScanParams.bVibrateOnScan;
                params.bAutoReconnect = commonScanParams.bAutoReconnect;
                params.show_batt = commonScanParams.bSowBatt;
                params.strSoundOnScan = commonScanParams.strSoundOnScan;
            SdmHandler.gLogger.putt("DeviceListSingleton.UpdateScannerParameters[%s]\n", d.getDeviceAddr());
            sqlDevices.updateScannerCommonParams(d.getDeviceAddr(), commonScanParams);
            }
        }
        CallbacksSender.getInstance().onUpdatedScannerCommonSettings();
    }

    /**
     * Lookup by address; callers in this class treat a null result as an unknown address.
     */
    public SioDevice getDevice(String address) {
        return mDeviceList.get(address);
    }

    /**
     * Get device by position in list
     * @param position
     */
    public SioDevice getDevice(int position) {
        SioDevice ret = null;
        // Out-of-range positions, negative ones included, give null instead of an exception.
        if(position>=0 && position<mDeviceList.size()){
            ret = mDeviceList.get(position);
        }
        return ret;
    }

    public SearchableList<SioDevice> getDeviceList() {
        return mDeviceList;
    }

    public void FillActiveList(SearchableList<SioDevice> activeDevices) {
        // Clears the given list and refills it with the active devices in stored order; a null
        // argument leaves everything unchanged.
        if(activeDevices != null && mDeviceList != null) {
            activeDevices.clear();
            for (int i = 0; i < mDeviceList.size(); i++) {
                SioDevice d = mDeviceList.get(i);
                if (d.getActive()) {
                    activeDevices.add(d);
                }
            }
        }
    }

    /**
     * Search for all listed devices
     * @return
     */
    public ArrayList<String> getAddressesDeviceList() {
        int size = 0;
        ArrayList<String> addresses = null;
        // Returns null only when there is no device list; an empty device list yields an empty
        // result.
        if(mDeviceList != null) {
            if (mDeviceList != null) {
                addresses = new ArrayList<>();
                size = mDeviceList.size();
                for (int i = 0; i < size; i++) {
                    addresses.add(mDeviceList.get(i).getDeviceAddr());
                }
            }
        }
        return addresses;
    }


    /**
     * Search for all active devices
     * @return
     */
    public ArrayList<String> getAddressesActiveList() {
        int size = 0;
        ArrayList<String> addresses = null;
        // The list is created here, so the null check always passes and the result is never null;
        // an empty result means no device is active.
        SearchableList<SioDevice> searchableList =new SearchableList<>();
        FillActiveList(searchableList);
        if(searchableList != null) {
            addresses = new ArrayList<>();
            size = searchableList.size();
            for (int i = 0; i < size; i++) {
                addresses.add(searchableList.get(i).getDeviceAddr());
            }
        }
        return addresses;
    }

    /**
     * Search for last connected devices
     */
    public SearchableList<String> getAddressesLastConnectedList() {
        SearchableList<String> addresses = null;
        SearchableList<SioDevice> searchableList =new SearchableList<>();
        FillActiveList(searchableList);
        if(searchableList != null) {
            addresses = new SearchableList<>();
            int size = searchableList.size();
            for (int i = 0; i < size; i++) {
                long lastConnectTime = searchableList.get(i).getConnectTime();
                // Keeps active devices whose stored connect time is neither 0 nor Long.MAX_VALUE;
                // both values are excluded.
                if (lastConnectTime != Long.MAX_VALUE && lastConnectTime != 0)//Infinity
                {
                    addresses.add(searchableList.get(i).getDeviceAddr());
                }
            }
        }
        return addresses;
    }


    /**
     * Search for last connected devices in current session
     */
    public SearchableList<SioDevice> getLastConnectedInCurrentSession() {
        SearchableList<SioDevice> ret = new SearchableList<>();
        SearchableList<SioDevice> connected = new SearchableList<>();
        FillActiveList(connected);
        if(connected != null) {
            int size = connected.size();
            for (int i = 0; i < size; i++) {
                SioDevice dev = connected.get(i);
                long lastConnectTime = dev.getConnectSessionTime();
                long lastDeviceState = dev.getDeviceState();
                // Uses the session connect time rather than the stored one, and additionally
                // excludes devices whose state is 2 or 3.
                if (lastConnectTime != Long.MAX_VALUE && lastConnectTime != 0 &&
                        lastDeviceState != 2 &&
                        lastDeviceState != 3) //Infinity
                {
                    ret.add(dev);
                }
            }
        }
        return ret;
    }
    /**
     * Save last_connect time in database for each connected in current session device.
     */
    public void updateLastConnectionWithCurrentSession()
    {
        SdmHandler.gLogger.putt("DeviceListSingleton.updateLastConnectionWithCurrentSession\n");
        SearchableList<SioDevice> ret;
        ret = getLastConnectedInCurrentSession();
        // The session list only decides whether anything is written; when it is non-empty, every
        // stored device, active or not, whose session time differs from its stored time gets the
        // session time in memory and in the database.
        if(ret.size() > 0){
            int size = mDeviceList.size();
            for(int i=0; i<size; i++){
                SioDevice dev = mDeviceList.get(i);
                long connectSessionTime = dev.getConnectSessionTime();
                long deviceConnectTime = dev.getConnectTime();
                //Connect time is changed in current session
                if(deviceConnectTime != connectSessionTime) {
                    String addr = dev.getDeviceAddr();
                    dev.setConnectTime(connectSessionTime);
                    SdmHandler.gLogger.putt("DeviceListSingleton.updateConnectionTimeInDB[%s]: %.0f\n", addr, (double) connectSessionTime);
                    sqlDevices.updateConnectionTimeInDB(addr, connectSessionTime);
                    //Update ConnectCompareTime
                    if(connectSessionTime > 0){
                        sqlDevices.updateConnectCompareTimeInDB(addr, connectSessionTime);
                    }
                }//deviceConnectTime != connectSessionTime)
            }
        }
    }

    /**
     * Collects devices in state 3 and sorts them by their natural ordering, which SioDevice must
     * define through Comparable for Collections.sort to compile.
     */
    public SearchableList<SioDevice> getConnectedList(){
        SearchableList<SioDevice> connectedList = new SearchableList<SioDevice>();
        if (mDeviceList != null)
        {
            for (SioDevice device: mDeviceList) {
                if (device.getDeviceState() == 3)
                    connectedList.add(device);
            }
            Collections.sort(connectedList);
        }
        return connectedList;
    }

    public int size(){
        return mDeviceList.size();
    }

    /**
     * Resets every device's state to 0 in memory only; nothing is written to the database.
     */
    public void clearState(){
        for (SioDevice dev : mDeviceList) {
            dev.setDeviceState(0);
        }
    }

    /**
     * Stores the given ScannerParams on the device, writes them to the database and announces the
     * change; an unknown address does nothing.
     */
    public void UpdateScannerParameters(String addr, ScannerParams scannerParams){
        //find SioDevice by addr and sets scannerparameters
        SioDevice dev = mDeviceList.get(addr);
        if(dev != null){
            SdmHandler.gLogger.putt("DeviceListSingleton.UpdateScannerParameters[%s]\n", addr);
            dev.setScannerParams(scannerParams);
            sqlDevices.updateScannerParams(addr, scannerParams);
            CallbacksSender.getInstance().onUpdatedScannerSettings(addr, scannerParams);
        }
    }

    /**
     * Pushes the current common settings into one device's ScannerParams and database row, leaving
     * its other scanner fields as they were.
     */
    public void updateCommonScanParams(String addr){
        SioDevice dev = mDeviceList.get(addr);
        if(dev != null){
            SdmHandler.gLogger.putt("DeviceListSingleton.updateCommonScanParams[%s]\n", addr);
            ScannerParams params = dev.getScannerParams();
            params.bVibrateOnScan = mCommonScanParams.bVibrateOnScan;
            params.bAutoReconnect = mCommonScanParams.bAutoReconnect;
            params.show_batt = mCommonScanParams.bSowBatt;
            params.strSoundOnScan = mCommonScanParams.strSoundOnScan;
            sqlDevices.updateScannerCommonParams(addr, mCommonScanParams);
        }
    }

    /**
     * The state always changes in memory; only for states 3, 4, 1 and 0 is the device's stored
     * connect time, not its session time, also written to the database.
     */
    public void setConnectionState(String addr, int state){
        //find SioDevice by addr and sets connection state
        SioDevice dev = mDeviceList.get(addr);
        if(dev != null){
            dev.setDeviceState(state);
            if(state == 3 ||
               state == 4 ||
               state == 1 ||
               state == 0) {
                long connectTime = dev.getConnectTime();
                SdmHandler.gLogger.putt("DeviceListSingleton.updateConnectionTimeInDB[%s]: %.0f\n", addr, (double) connectTime);
                sqlDevices.updateConnectionTimeInDB(addr, connectTime);
                //Update ConnectCompareTime
                if(connectTime > 0){
                    sqlDevices.updateConnectCompareTimeInDB(addr, connectTime);
                }
            }
        }
    }

    /**
     * The discover time goes to the database only; the SioDevice object is not changed, and an
     * unknown address writes nothing.
     */
    public void updateDiscoverTime(String addr, long discoverTime){
        SioDevice dev = mDeviceList.get(addr);
        if(dev != null) {
            sqlDevices.updateDiscoverTimeInDB(addr, discoverTime);
        }
    }

    public void setBleType(String addr, int bletype){
        //find SioDevice by addr and sets BLE type
        SioDevice dev = mDeviceList.get(addr);
        if(dev != null){
            dev.setBLEtype(bletype);
            sqlDevices.updateBleTypeInDB(addr, bletype);
        }
    }

    /**
     * Sets tag_type
     * @param addr - device address (Identifier)
     * @param tagType - tag type
     */
    public void updateTagType(String addr, String tagType){
        SioDevice dev = mDeviceList.get(addr);
        if(dev != null){
            dev.getScannerParams().tag_type = tagType;
            sqlDevices.updateTagTypeInDB(addr, tagType);
        }
    }

    public void setSN(String addr, String sn){
        //find SioDevice by addr and sets serial number
        SioDevice dev = mDeviceList.get(addr);
        if(dev != null){
            dev.setDeviceSN(sn);
            sqlDevices.updateSNInDB(addr, sn);
        }
    }

    /**
     * Add device to list and database
     * @param device (SioDevice)
     * @return true - if device added
     */
    public boolean addDevice(SioDevice device){
        // A duplicate is detected against the database rather than the in-memory list; a null
        // device or a null or empty address returns false without any change.
        boolean ret = false;
        if(device != null){
            String addr = device.getDeviceAddr();
            if(addr != null && addr.length() > 0) {
                SioDevice dev = sqlDevices.getDevice(addr);
                if (dev == null) {//Not found
                    // Common settings and default values are applied before storing, so the
                    // database row already holds them.
                    SetCommonPatameters(device, mCommonScanParams);
                    device.updateDefaultValues();
                    mDeviceList.add(device);
                    ret = true;
                    sqlDevices.addDeviceToDb(device);
                    SdmHandler.gLogger.putt("DeviceListSingleton.addDevice[%s] %s\n", addr, device.getDeviceName());
                    CallbacksSender.getInstance().onUpdatedDeviceList();
                }
                else {
                    ret = false;
                }
            }
        }
        return ret;
    }

    void SetCommonPatameters(SioDevice dev, ScannerCommonParams params) {
        ScannerParams scannerParams = dev.getScannerParams();
        scannerParams.bVibrateOnScan = params.bVibrateOnScan;
        scannerParams.bAutoReconnect = params.bAutoReconnect;
        scannerParams.show_batt = params.bSowBatt;
        scannerParams.strSoundOnScan = params.strSoundOnScan;
    }

    /**
     * Replaces the list entry for this address with the given object and writes its main values to
     * the database; the index returned by set is only logged.
     */
    public void updateDeviceMainValue(SioDevice devMainValues){
        String addr = devMainValues.getDeviceAddr();
        int index = mDeviceList.set(addr, devMainValues);
        SdmHandler.gLogger.putt("DeviceListSingleton.updateDeviceMainValue[%s] index=%d\n", addr, index);
        sqlDevices.updateMainValue(devMainValues);
    }

    public void setActiveDevice(String addr, boolean bActive){
        //find SioDevice by addr and sets active state
        SioDevice dev = mDeviceList.get(addr);
        if(dev != null){
            dev.setActive(bActive);
            sqlDevices.updateActiveInDB(addr, bActive);
            CallbacksSender.getInstance().onUpdatedDeviceList();
        }
    }

    /**
     * Removes the address from list and database and notifies listeners even when the address is
     * unknown.
     */
    public void deleteDevice(String addr){
        //delete device from list and database
        SdmHandler.gLogger.putt("DeviceListSingleton.deleteDevice[%s]\n", addr);
        mDeviceList.remove(addr);
        sqlDevices.deleteDeviceFromDb(addr);
        CallbacksSender.getInstance().onUpdatedDeviceList();
    }

    public boolean isDeviceActive(String addr){
        //find serial device by addr and gets active state
        SioDevice dev = mDeviceList.get(addr);
        return dev != null ? dev.getActive() : false;
    }

    /**
     * Update BLE name of device addr. Convert Ble name into SN, BLE type and device name
     * @param addr
     * @param bleName
     */
    public String updateBleName(String addr, String bleName){
        // Returns what ConvertBLEname derives from the BLE name, or an empty string for an unknown
        // address; each derived value is stored only when valid, so a BLE name that yields nothing
        // else still replaces the stored BLE name.
        String devName = "";
        SioDevice dev = getDevice(addr);
        if(dev != null){
            SdmHandler.gLogger.putt("DeviceListSingleton.updateBleName[%s]: %s\n", addr, bleName);
            devName = Converters.ConvertBLEname(bleName);
            int bletype = SdmSingleton.getInstance().BleNameToBleType(bleName);
            String sn = Converters.getSNfromBLEname(bleName);
            if(bleName != null) {
                sqlDevices.updateBleNameInDB(addr, bleName);
                dev.setBleName(bleName);
            }
            if(devName != null && devName.length() > 0) {
                dev.setDeviceName(devName);
                dev.updateDefaultValues();
                sqlDevices.updateNameInDB(addr, devName);
            }
            // A -1 from BleNameToBleType is not stored; getBleType uses the same -1 for an unknown
            // address.
            if(bletype != -1) {
                dev.setBLEtype(bletype);
                sqlDevices.updateBleTypeInDB(addr, bletype);
            }
            if(sn != null && sn.length() > 0) {
                dev.setDeviceSN(sn);
                sqlDevices.updateSNInDB(addr, sn);
            }

            CallbacksSender.getInstance().onUpdatedDeviceList();
        }
        return devName;
    }

    public void updateName(String addr, String devName){
        // "NULL" marks an unknown address in the log; a null or empty new name leaves the device
        // unchanged but is still logged.
        String oldDevName = "NULL";
        SioDevice dev = getDevice(addr);
        if(dev != null){
            oldDevName = dev.getDeviceName();
            if(devName != null && devName.length() > 0) {
                dev.setDeviceName(devName);
                dev.updateDefaultValues();
                sqlDevices.updateNameInDB(addr, devName);
            }

        }
        SdmHandler.gLogger.putt("DeviceListSingleton.updateName[%s]: %s [old name: %s]\n", addr, devName, oldDevName);
    }

    public int getBleType(String addr){
        SioDevice dev = mDeviceList.get(addr);
        return dev != null ? dev.getBLEtype() : -1;//BleTypeNotSet;
    }

    public String getBleName(String addr){
        SioDevice dev = mDeviceList.get(addr);
        return dev != null ? dev.getBleName() : null;
    }

    public int setRawMode(String addr, boolean raw_mode){
        // Returns SdmError.UNKNOWN_DEVICE when the address is not in the list, otherwise
        // SUCCESSFUL after updating memory and database.
        int ret = SdmError.SUCCESSFUL;
        SioDevice dev = mDeviceList.get(addr);
        if(dev != null){
            dev.setRawMode(raw_mode);
            sqlDevices.updateRawModeInDB(addr, raw_mode);
        }
        else{
            ret = SdmError.UNKNOWN_DEVICE;
        }
        return ret;
    }

    public boolean getRawMode(String addr){
        SioDevice dev = mDeviceList.get(addr);
        // An unknown address reads as false, as in isDeviceActive.
        return dev != null ? dev.getRawMode() : false;
    }

    /**
     * Stores the Bluetooth device type in memory and database; an unknown address is ignored.
     */
    public void setBtDeviceType(String addr, int bluetooth_type){
        SioDevice dev = mDeviceList.get(addr);
        if(dev != null){
            dev.setBtDeviceType(bluetooth_type);
            sqlDevices.updateBtDeviceTypeInDB(addr, bluetooth_type);
        }
    }
}
