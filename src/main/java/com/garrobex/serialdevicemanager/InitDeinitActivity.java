/*
 * Gives subclasses a broadcast receiver that closes the activity when an init/deinit broadcast
 * arrives.
 */
package com.garrobex.serialdevicemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

/**
 * Base activity that finishes itself when com.garrobex.init_deinit arrives with action extra 0 or
 * 1. The receiver is registered from onCreate until onDestroy.
 */
public class InitDeinitActivity extends AppCompatActivity {

    InitDeinitReceiver broadcastreceiver;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        broadcastreceiver = new InitDeinitReceiver();

        IntentFilter filter = new IntentFilter("com.garrobex.init_deinit");
        // Registered once per onCreate; onDestroy unregisters it and sets the field to null, so a
        // repeated onDestroy skips the unregister.
        registerReceiver(broadcastreceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(broadcastreceiver != null){
            unregisterReceiver(broadcastreceiver);
            broadcastreceiver=null;
        }

    }

    class InitDeinitReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.garrobex.init_deinit")) {

                // A missing extra gives -1, which, like any value other than 0 or 1, leaves the
                // activity open; both 0 and 1 log and then finish it.
                int event = intent.getIntExtra("action", -1);
                if (event == 0) {
                    // Acknowledge via logs
                    SdmHandler.gLogger.putt("MainBroadcastActivity.BCAST_INIT_DEINIT SDM 0\n");
                    Log.d("SDM", "BCAST_INIT_DEINIT SDM 0 <-");
                    finish();
                }
                else if  (event == 1) {
                    SdmHandler.gLogger.putt("MainBroadcastActivity.BCAST_INIT_DEINIT SDM 0\n");
                    Log.d("SDM", "BCAST_INIT_DEINIT SDM 1 <-");
                    finish();
                }
            }
        }
    }
}
