/*
 * Adapts a scanner service to the BuiltInReader contract on devices whose Build.MODEL contains
 * "PDT-90P". initReader starts and binds SeuicKeyService and registers a local receiver. Once the
 * binding completes, trigger scans are forwarded to the service. Decoded barcodes and key presses
 * come back as local broadcasts and are passed on through postScanData or a wake-up broadcast. A
 * Timer can repeat trigger scans. releaseReaderResource undoes the setup in the order timer,
 * receiver, binding, service. Most other reader settings only log or return fixed values.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.util.Timer;
import java.util.TimerTask;

public class SEUICScanner extends BuiltInReader {

    /**
     * Kept from initReader so releaseReaderResource stops the same service; it stays null when the
     * model check fails.
     */
    private Intent serviceIntent;
    private Context m_Context = null;

    /**
     * Set only by initReader from the model check and reported unchanged by isReaderPresent.
     */
    boolean isReaderPresent;
    /**
     * Gates the wake-up broadcast on key-down events; false until setWakeUp is called.
     */
    boolean isWakeUpEnable;

    /**
     * Non-null only while a repeat timer exists; the receiver checks it to decide whether to
     * restart the timer after each barcode.
     */
    TimerTask taskCMode = null;
    Timer timerCMode = null;

    SEUICScanner(Context context){
        super(context);
    }

    @Override
    protected void initReader() {
        m_Context = context;
        // The service is both started and bound, which is why releaseReaderResource calls both
        // unbindService and stopService. If startService throws, bindService is still tried with
        // the same intent.
        if (Build.MODEL.contains("PDT-90P")) {
            isReaderPresent = true;
            SdmHandler.gLogger.putt("##########SEUICScanner.initReader.Start SeuicKeyService##########\n");
            try {
                serviceIntent = new Intent(m_Context, SeuicKeyService.class);
                m_Context.startService(serviceIntent);
            } catch(Exception ex) {
                SdmHandler.gLogger.putt("SEUICScanner.initReader.Start SeuicKeyService. Exception: %s\n", ex.getMessage().toString());
            }
            try {
                m_Context.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
            } catch (SecurityException se) {
                Log.d("ScanServiceSettings", "SEUICScanner.bindSeuicKeyService. SecurityException. " + se.getMessage().toString());
                SdmHandler.gLogger.putt("SEUICScanner.bindSeuicKeyService. SecurityException: %s\n", se.getMessage().toString());
            }
            // Both actions arrive through LocalBroadcastManager, so the receiver sees broadcasts
            // sent locally within the app, such as those from SeuicKeyService.
            IntentFilter filter = new IntentFilter(SeuicKeyService.ACTION);
            filter.addAction(SeuicKeyService.ACTION_KEY_DOWN);
            LocalBroadcastManager.getInstance(m_Context).registerReceiver(receiver, filter);
        }else{
            isReaderPresent = false;
            SdmHandler.gLogger.putt("SEUICScanner  NOT FOUND\n");
        }
    }

    /**
     * Null until onServiceConnected runs; startTriggerScan checks it because a scan can be
     * requested before the binding completes.
     */
    SeuicKeyService mSeuicKeyServiceBinder;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SdmHandler.gLogger.putt("SEUICScanner:onServiceConnected !!!!\n");
            // The cast holds because SeuicKeyService.onBind returns its local SeuicKeyBinder. The
            // service's logger is then replaced with the shared one, and the reader is marked
            // ready.
            mSeuicKeyServiceBinder = ((SeuicKeyService.SeuicKeyBinder)service).getService();
            mSeuicKeyServiceBinder.setLogger(SdmHandler.gLogger);
            bBuiltItReady = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            SdmHandler.gLogger.putt("SEUICScanner:onServiceDisconnected\n");
        }
    };

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String str_ACTION = intent.getAction();
            SdmHandler.gLogger.putt("SEUICScanner:BroadcastReceiver. Action: %s\n", str_ACTION);
            // A decoded barcode is posted with type 5, the same value getType returns. While a
            // repeat timer exists it is restarted, so the next trigger scan fires 50 ms after this
            // result and then every 3500 ms.
            if(str_ACTION.equals(SeuicKeyService.ACTION)) {
                String str_CODE = intent.getStringExtra("code");
                postScanData(5, str_CODE);
                if (taskCMode != null) startCModeTimer();
            }
            if(str_ACTION.equals(SeuicKeyService.ACTION_KEY_DOWN)) {
                int key = intent.getIntExtra("key",-1);
                SdmHandler.gLogger.putt("SEUICScanner:ACTION_KEY_DOWN %d\n", key);
                // The wake-up broadcast goes out only when wake-up is enabled and the key code is
                // 250; other key-down events are only logged.
                if(isWakeUpEnable)
                if(key == 250) {
                    SdmHandler.gLogger.putt("SEUICScanner:send wake up local broadcast\n");
                    Intent localIntent = new Intent("SeuicKeyService.wake up");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
                }
            }
        }
    };

    @Override
    protected void setWakeUp(boolean enable){
        SdmHandler.gLogger.putt("SEUICScanner  setWakeUp %b\n", enable);
        isWakeUpEnable = enable;
    }

    @Override
    protected void writeEPCTagData(byte[] oldEPC, byte[] newEPC) {
        SdmHandler.gLogger.putt(" SEUICScanner  writeEPCTagData NOT IMPLEMENTED FOR THIS SCANNER\n");
    }

    @Override
    protected void startTriggerScan() {
        SdmHandler.gLogger.putt("SEUICScanner  startTriggerScan\n");
        if(mSeuicKeyServiceBinder != null)
            mSeuicKeyServiceBinder.SendCommandScan();
        else
            SdmHandler.gLogger.putt("SEUICScanner. mSeuicKeyServiceBinder == null !!!\n");
    }

    @Override
    protected void startConstantTriggerScan() {
        SdmHandler.gLogger.putt("SEUICScanner  startConstantTriggerScan\n");
        CModeCommand(true);
    }

    @Override
    protected void stopTriggerScan() {
        SdmHandler.gLogger.putt(" SEUICScanner  stopTriggerScan\n");
        CModeCommand(false);
    }

    @Override
    protected int getPower() {
        SdmHandler.gLogger.putt(" SEUICScanner  getPower NOT IMPLEMENTED FOR THIS SCANNER\n");
        // Returns whatever setPower last stored, since nothing is read from the hardware.
        return power;
    }

    @Override
    protected void setPower(int power) {
        this.power = power;
        SdmHandler.gLogger.putt(" SEUICScanner  setPower NOT IMPLEMENTED FOR THIS SCANNER\n");
    }

    @Override
    protected boolean isReaderPresent() {
        return isReaderPresent;
    }

    @Override
    protected int getType() {
        return 5;
    }

    @Override
    protected boolean setRegion(final String nameCountry) {
        return false;
    }

    @Override
    protected String getRegion() {
        return null;
    }

    @Override
    protected String getTemperature() {
        return null;
    }

    @Override
    protected String getFirmwareVersion() {
        return null;
    }

    @Override
    protected int getTriggerScanKeyCode() {
        return triggerScanKeyCode;
    }

    @Override
    protected void setTriggerScanKeyCode(int keyCode) {
        triggerScanKeyCode = keyCode;
    }

    @Override
    protected void setConstantRead(boolean enable) {
        SdmHandler.gLogger.putt("SEUICScanner setConstantRead: %B\n", enable);
    }

    /**
     * Only logs, so startConstantTriggerScan and stopTriggerScan change no scanner state and leave
     * the repeat timer as it is.
     */
    @Override
    protected void CModeCommand(boolean enable) {
        SdmHandler.gLogger.putt("SEUICScanner CModeCommand: %B\n", enable);
    }

    @Override
    protected void releaseReaderResource() {
       // Guarded by the same model check as initReader, so nothing is released on devices where
       // nothing was set up.
       if (Build.MODEL.contains("PDT-90P")) {
            // The timer is stopped first so no scheduled trigger scan runs against the service
            // while it is being unbound.
            stopCModeTimer();
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            // unbindService throws IllegalArgumentException when the connection is not bound;
            // catching it lets stopService still run.
            try {
                context.unbindService(mConnection);
            } catch (IllegalArgumentException ex) {
                SdmHandler.gLogger.putt("SEUICScanner.releaseReaderResource.unbindService. Exception: %s\n", ex.getMessage());
            }
            context.stopService(serviceIntent);
        }
    }

    /**
     * Cancels any previous timer first, so a restart replaces the timer rather than adding a
     * second one. The task calls startTriggerScan on the Timer's own thread, first after 50 ms and
     * then every 3500 ms.
     */
    void startCModeTimer(){
        stopCModeTimer();
        SdmHandler.gLogger.putt("SEUICScanner.startCModeTimer\n");
        taskCMode = new TimerTask() {
            @Override
            public void run() {
                SdmHandler.gLogger.putt("SEUICScanner.startCModeTimer.run()\n");
                startTriggerScan();
            }
        };
        timerCMode = new Timer();
        timerCMode.schedule(taskCMode, 50, 3500);
    }

    void stopCModeTimer(){
        SdmHandler.gLogger.putt("SEUICScanner.stopCModeTimer\n");
        // Both fields are set and cleared together, so checking the task alone tells whether the
        // timer exists.
        if(taskCMode != null) {
            taskCMode.cancel();
            timerCMode.cancel();
            taskCMode = null;
            timerCMode = null;
        }
    }
}
