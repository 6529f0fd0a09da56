/*
 * Relays device events to the host app along two routes. Connection and data events go straight to
 * a registered iSdmCallbacks listener. Status, progress, settings and response events go out as
 * Android broadcasts through a stored Context, mostly with an address extra plus typed extras.
 * Built-in reader text takes the reverse path: it is packed into a Message and handed to the
 * BtServiceCmdHandlerInterface given to SetDeviceHandlerInterface. One shared instance holds the
 * listener, its optional iOurCallback view and the Context, so init must supply a Context before
 * any broadcast method runs; only onShowActivity checks for a missing one.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.bluetoothspp.BtServiceCmdHandlerInterface;

public class CallbacksSender implements iOurCallback, iSdmCallbacks {

    /**
     * Created on the first getInstance call; every later call returns that same object, so all
     * callers share the fields below.
     */
    private static CallbacksSender ourInstance = null;
    public static CallbacksSender getInstance() {
        if(ourInstance == null) ourInstance = new CallbacksSender();
        return ourInstance;
    }

    /**
     * Receives built-in reader data; it stays null until SetDeviceHandlerInterface is called.
     */
    BtServiceCmdHandlerInterface mDHInterface;
    /**
     * Target of the data and connection callbacks; while it is null those methods do nothing.
     */
    iSdmCallbacks callbacks = null;
    /**
     * The same object as callbacks, seen as iOurCallback, or null; only MgapPushVariable reads it.
     */
    iOurCallback callbacksMgap = null;
    /**
     * Used by every broadcast method below to send its Intent.
     */
    Context context = null;

    private CallbacksSender(){
        SdmHandler.gLogger.putt("SDM.CallbacksSender.create\n");
    }

    public void SetDeviceHandlerInterface(BtServiceCmdHandlerInterface iF){
        SdmHandler.gLogger.putt("CallbacksSender.SetDeviceHandlerInterface\n");
        mDHInterface = iF;
    }

    /**
     * Each call replaces both the listener and the context, and passing a null listener silences
     * the data callbacks.
     */
    public void init(iSdmCallbacks callbacks_,Context context_){
        callbacks = callbacks_;
        context = context_;
        try{
            // A listener that does not implement iOurCallback makes this cast throw, which is
            // caught here, and callbacksMgap is cleared. A null listener casts to
            // null.
            callbacksMgap = (iOurCallback)callbacks;
        }catch(Exception e){
            callbacksMgap = null;
            SdmHandler.gLogger.putt("CallbacksSender.init. iOurCallback not supported\n");
        }
    }

    public void onBuiltInReaderData(int type,String stringData){
        sendDataToDeviceHandler(type,stringData);
    }

    /**
     * Builds a Message with what 312, arg1 set to the reader type and arg2 set to 0. The bundle's
     * address is "BuiltIn" instead of a device address, and the text is stored twice: as a String
     * under "string" and as default-charset bytes under ConstantsSdm.DATA.
     */
    public void sendDataToDeviceHandler(int type,String stringData){
        SdmHandler.gLogger.putt("CallbacksSender.sendDataToDeviceHandler [BuiltInReaderType:%d] strData:%s \n",type,stringData);
        Bundle bundle = new Bundle();
        bundle.putString(ConstantsSdm.ADDRESS , "BuiltIn");
        // With null text, the bundle carries only the address, so the handler sees neither the
        // string nor the byte keys.
        if(stringData != null){
            bundle.putString("string", stringData);
            bundle.putByteArray(ConstantsSdm.DATA, stringData.getBytes());
        }
        Message message = Message.obtain(null, 312, type, 0);
        message.setData(bundle);
        // With no handler set, the message is built and then simply dropped.
        if(mDHInterface != null) mDHInterface.BtCmdProcData(message);
    }

    @Override
    public void onConnectionStatus(String address, int status) {
        if(callbacks != null) callbacks.onConnectionStatus(address, status);
    }

    @Override
    public void onReceiveData(String address, int type, int subType,Object o) {
        if(callbacks != null) callbacks.onReceiveData(address,type,subType,o);
    }

    //type= 1 - string, 2 - hex buffer, 3 - raw data
    public void onReceiveString(String address, String tag, String info) {
        // Non-empty info takes priority over tag, and both go out as type 1. For example, info "x"
        // sends "x", while info null or "" sends the tag.
        if(callbacks != null){
            if(info != null && info.length() > 0) callbacks.onReceiveData(address,1,0,(Object)info);
            else callbacks.onReceiveData(address, 1,0,(Object)tag);
        }
    }

    /**
     * Sends the bytes as type 2 only when info is null or empty; otherwise it sends info as a
     * type-1 String. Receivers must therefore check the type before casting the Object.
     */
    public void onReceiveBytes(String address,byte[] data,String info) {
        if(callbacks != null){
            if(info != null && info.length() > 0) callbacks.onReceiveData(address,1,0,(Object)info);
            else callbacks.onReceiveData(address, 2,0,(Object)data);
        }
    }

    /**
     * Same rule as onReceiveBytes, but the bytes go out as type 3.
     */
    public void onReceiveRawData(String address, byte[] data, String info) {
        if(callbacks != null){
            if(info != null && info.length() > 0) callbacks.onReceiveData(address,1,0,(Object)info);
            else callbacks.onReceiveData(address, 3,0,(Object)data);
        }
    }

    public void onInitIsFinished() {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_INIT_IS_FINISHED");
        context.sendBroadcast(intent);
    }

    public void onInitBuiltInFinished() {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_BUILTIN_READER_INITIALISED");
        context.sendBroadcast(intent);
    }

    /**
     * The start and done events carry the same two extras and differ only in their action string.
     */
    public void onScannerSetupStart(String address, String scannerName) {
        SdmHandler.gLogger.putt("CallbacksSender.onScannerSetupStart [%s] %s \n",address,scannerName);
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETUP_START");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS",address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_NAME",scannerName);
        context.sendBroadcast(intent);
    }

    public void onScannerSetupDone(String address, String scannerName) {
        SdmHandler.gLogger.putt("CallbacksSender.onScannerSetupDone [%s] %s \n",address,scannerName);
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETUP_DONE");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS",address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_NAME",scannerName);
        context.sendBroadcast(intent);
    }

    public void onError(String address,int err, String msg) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_ERROR");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ID",err);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE", msg);
        context.sendBroadcast(intent);
    }

    /**
     * Show, update and hide share the single progress action, and EXTRA_TYPE tells them apart: 0
     * is show, 1 is update, 2 is hide. The value argument travels as EXTRA_ID in all three.
     */
    public void ShowProgress(String address,int value,String title, String message) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_PROGRESS");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ID",value);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_TYPE",0);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_TITLE", title);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE", message);
        context.sendBroadcast(intent);
    }

    public void UpdateProgress(String address,int value, String message) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_PROGRESS");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ID",value);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_TYPE",1);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_TITLE", "");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE", message);
        context.sendBroadcast(intent);
    }

    public void HideProgress(String address,int value) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_PROGRESS");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ID",value);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_TYPE",2);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_TITLE", "");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE", "");
        context.sendBroadcast(intent);
    }

    /**
     * Both toast methods share one action, and EXTRA_VALUE 0 here versus 1 in
     * onScannerShortTimeToast selects the kind.
     */
    public void onScannerToast(String address,String toastMsg) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_TEXT_INFO");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_VALUE",0);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE", toastMsg);
        context.sendBroadcast(intent);
    }

    public void onScannerShortTimeToast(String address,String toastMsg) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_TEXT_INFO");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_VALUE",1);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE", toastMsg);
        context.sendBroadcast(intent);
    }

    public void onSendLogMessage() {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_SEND_LOG");
        context.sendBroadcast(intent);
    }

    /**
     * The scanned value travels as EXTRA_DATA.
     */
    public void onScanFiltered(String address,String scannedEpc) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_DATA_FILTERED");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_DATA", scannedEpc);
        context.sendBroadcast(intent);
    }

    public void onBattLevel(String address,int level) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_BATTERY_LEVEL");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_VALUE",level);
        context.sendBroadcast(intent);
    }

    public void onUpdatedDeviceList() {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_DEVICE_LIST_UPDATED");
        context.sendBroadcast(intent);
    }

    /**
     * The settings object is not put into the Intent; only the address is sent.
     */
    public void onUpdatedScannerSettings(String address,ScannerParams settings) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETTINGS_UPDATED");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        context.sendBroadcast(intent);
    }

    public void onUpdatedScannerCommonSettings() {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_COMMON_SETTINGS_UPDATED");
        context.sendBroadcast(intent);
    }

    /**
     * The state goes into EXTRA_STATE.
     */
    public void onBluetoothState(int state) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_BLUETOOTH_STATE");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", state);
        context.sendBroadcast(intent);
    }

    public void ResponseFW(String address,String fw) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_DEVICE_FW");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE", fw);
        context.sendBroadcast(intent);
    }

    public void ResponseSN(String address,String sn) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_DEVICE_SN");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE", sn);
        context.sendBroadcast(intent);
    }

    /**
     * regType is sent as EXTRA_REASON.
     */
    public void onDiscoverListActivity(String address,String deviceName,int regType) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_SELECTED_DEVICE");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_NAME",deviceName);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_REASON", regType);
        context.sendBroadcast(intent);
    }

    @Override
    public void MgapPushVariable(String uri, String XML, String appKey) {
        // Forwarded only when the listener given to init also implements iOurCallback.
        if(callbacksMgap != null) callbacksMgap.MgapPushVariable(uri, XML, appKey);
    }

    public void onDataStreamMonitorState(String address,int state) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_STREAM_MONITOR_STATE");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", state);
        context.sendBroadcast(intent);
    }

    /**
     * The argument is carried in EXTRA_TYPE, not in EXTRA_STATE.
     */
    public void onBuilInSettings(int state) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_BUILTIN_SETTINGS");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_TYPE", state);
        context.sendBroadcast(intent);
    }

    public void onBondStateChanged(String address, int bondState) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_BOUND_STATE_CHANGED");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_STATE",bondState);
        context.sendBroadcast(intent);
    }

    public void onShowActivity(int id, int subId) {
        // This is the only broadcast method that checks for a missing context; it logs instead of
        // sending. subId travels in EXTRA_STATE.
        if(context != null) {
            Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_SHOW_ACTIVITY");
            intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ID", id);
            intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_STATE",subId);
            context.sendBroadcast(intent);
        }else{
            SdmHandler.gLogger.putt("CallbacksSender.onShowActivity context null\n");
        }
    }

    /**
     * Each write response uses its own action. Two of them include ".action." in the string and
     * this one does not, so receivers must register the exact strings.
     */
    public void onWriteEpcResponce(String address,int value) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.WRITEEPC_RESPONSE");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_STATE",value);
        context.sendBroadcast(intent);
    }

    public void onWriteUserDataResponce(String address,int value) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.action.WRITETAG_RESPONSE");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_STATE",value);
        context.sendBroadcast(intent);
    }

    public void onWriteUserDataWithReadCheckResponse(String address, int value) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.action.WRITETAG_WITH_READ_CHECK_RESPONSE");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_STATE",value);
        context.sendBroadcast(intent);
    }
}
