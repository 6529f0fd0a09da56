/*
 * Shows a message from the launching intent with an OK button, and closes itself when asked to.
 * onCreate and onNewIntent both pass their intent to setupActivity, so a fresh launch and a
 * re-delivered intent behave the same way. An is_finish extra set to true finishes the activity;
 * otherwise updateUI shows dialog_message. The static isActive flag is true between onStart and
 * onStop, so other code can tell whether the dialog is on screen.
 */
package com.garrobex.serialdevicemanager.utilssio.androidprocesses;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.InitDeinitActivity;

public class MessageDialogActivitySDM extends InitDeinitActivity {

    /**
     * Static, so it reflects the last instance to pass through onStart or onStop.
     */
    public static boolean isActive = false;

    @Override
    protected void onStart() {
        super.onStart();
        isActive = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActive = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_conformation_dialog);
        SdmHandler.gLogger.putt("MessageDialogActivitySDM.onCreate\n");
        setupActivity(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SdmHandler.gLogger.putt("MessageDialogActivitySDM.onNewIntent\n");
        setupActivity(intent);
    }

    private void setupActivity(Intent intent) {
        if (intent.getBooleanExtra("is_finish", false)) {
            SdmHandler.gLogger.putt("MessageDialogActivitySDM.finish1\n");
            finish();
        } else {
            updateUI(intent);
        }
    }

    private void updateUI(Intent intent) {
        TextView textView  = (TextView) findViewById(R.id.tvMessage);
        Button button = (Button) findViewById(R.id.btnOk);
        // OK only closes the dialog; the listener is attached again on each updateUI call.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }

        });

        // A missing message closes the dialog instead of showing an empty or stale text.
        String dialogText = intent.getStringExtra("dialog_message");
        if (dialogText != null) {
            textView.setText(dialogText);
        } else {
            SdmHandler.gLogger.putt("MessageDialogActivitySDM.finish2\n");
            finish();
        }
    }

}
