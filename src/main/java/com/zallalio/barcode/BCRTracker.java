/*
 * Handler that turns reader events into system broadcasts. On construction it subscribes to state
 * changes, the on edge and new data from the command object, so the first state broadcast goes out
 * as soon as it is built. New data is parsed into a Barcode, stored back in the command object for
 * later reads, and then broadcast with its type, raw bytes, encodings and decoded string. dispose
 * undoes the three registrations.
 */
package com.zallalio.barcode;

import android.content.Intent;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class BCRTracker extends Handler {
    protected static final boolean DBG = false;

    //****** Events
    protected static final int EVENT_BCR_STATE_CHANGED = 1;
    protected static final int EVENT_BCR_STATE_ON = 2;
    protected static final int EVENT_BCR_NEW_DATA = 3;

    //***** Member Variables

    BCRBaseCommands cm;

    static final String LOG_TAG = "BCR Tracker";

    //***** Constructor

    public BCRTracker(BCRBaseCommands c) {
        cm = c;
        // Registration fires immediately, so a state-changed broadcast is posted before any real
        // transition.
        cm.registerForBCRStateChanged(this, EVENT_BCR_STATE_CHANGED, null);
        cm.registerForOn(this, EVENT_BCR_STATE_ON, null);
        cm.registerForNewData(this, EVENT_BCR_NEW_DATA, null);
    }

    public void dispose() {
        cm.unregisterForBCRStateChanged(this);
        cm.unregisterForOn(this);
        // Clears the command object's single data registrant, whoever registered it.
        cm.unregisterForNewData(this, EVENT_BCR_NEW_DATA, null);
    }

    //***** Overridden from Handler

    @Override
    public void handleMessage(Message msg) {
        AsyncResult ar;
        byte[] rawbarcode;

        switch (msg.what) {
            case EVENT_BCR_NEW_DATA: {
                ar = (AsyncResult) msg.obj;

                // A failed read is logged and dropped without storing or broadcasting anything.
                if (ar.exception != null) {
                    Log.d(LOG_TAG, "handle BCR new data exception:" + ar.exception);

                    return;
                }

                Barcode barcode = new Barcode();

                rawbarcode = (byte[]) ar.result;

                barcode.fromRawData(rawbarcode);
                // Stored before the broadcast so a receiver that calls BCRReadBarcode gets this
                // same barcode.
                cm.setBarcode(barcode);

                Intent intent = new Intent("android.intent.action.bcr.newdata");
                intent.putExtra("com.zallalio.barcode.type", barcode.mID);
                intent.putExtra("com.zallalio.barcode.data", barcode.mData);
                intent.putExtra("com.zallalio.barcode.encoding", barcode.mEncodings);
                intent.putExtra("com.zallalio.barcode.string", barcode.mDecodedString);
                cm.getContext().sendBroadcast(intent, null);

                break;
            }
            case EVENT_BCR_STATE_ON: {
                Intent intent = new Intent("android.intent.action.bcr.on");
                cm.getContext().sendBroadcast(intent, null);

                break;
            }
            case EVENT_BCR_STATE_CHANGED: {
                Intent intent = new Intent("android.intent.action.bcr.statechanged");
                // The extra is true only for BCR_ON; off and unavailable both send false.
                intent.putExtra("bcr.state", cm.getBCRState().isOn());
                cm.getContext().sendBroadcast(intent, null);

                break;
            }
        }

        super.handleMessage(msg);
    }
}
