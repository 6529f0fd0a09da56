/*
 * Turns selected hardware key presses into app-local broadcasts from an accessibility service.
 * onKeyEvent asks the DeviceHandler held by the SdmSingleton handler whether the key code and
 * action are a trigger. If they are, SendAccessibilityServiceEvent broadcasts them through
 * LocalBroadcastManager and the event is consumed. Otherwise the event goes on to the default
 * handling.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;

public class BixbyInterceptService extends AccessibilityService {
    final static String TAG = "BixbyInterceptService";

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        boolean bOurKey = false;

        SdmHandler cSdmSingelton = SdmSingleton.getInstance();

        // With no SdmHandler instance, bOurKey stays false, so the key is only logged and then
        // passed on.
        if( cSdmSingelton != null ) {

            DeviceHandler deviceHandler = cSdmSingelton.getDeviceHandler();
            // Without a device handler, the key passes on at once and is not logged.
            if( deviceHandler == null )
                return super.onKeyEvent(event);

            bOurKey = deviceHandler.checkTriggerKeyCode(-1, event.getKeyCode(), event.getAction());
        }

        if( SdmHandler.gLogger != null )
            SdmHandler.gLogger.putt("SDM.AccessibilityService.onKeyEvent: KeyCode=%d  Action=%d bOurKey=%B\n", event.getKeyCode(),event.getAction(), bOurKey );

        if( bOurKey ) {
            SendAccessibilityServiceEvent(event.getKeyCode(), event.getAction()) ;
            return true;
        }

        return super.onKeyEvent(event);
    }
    void SendAccessibilityServiceEvent(int keycode, int keyaction) {
        // Receivers must filter on this action and read the code and action from the key_code and
        // key_action extras.
        Intent intent = new Intent("accessibility_service_event");
        intent.putExtra("key_code", keycode);
        intent.putExtra("key_action", keyaction);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
    }

    @Override
    public void onInterrupt()
    {
        Log.v(TAG, "onInterrupt");
    }
}
