/*
 * Modal dialog that collects an email address, either typed or filled from a scan broadcast, and
 * hands it to the host activity when Apply is pressed. The host must implement
 * OnEmailDialogSelected, which onAttach checks. onCreateDialog builds the view and sets email.
 * onResume registers the receiver for both scan actions and onStop unregisters it, so scans reach
 * the field only while the dialog is in the foreground.
 */
package com.garrobex.nfcleadcapture;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

public class EmailDialogFragment extends DialogFragment {
    /**
     * Static, so it is shared by all instances. It is set in onCreateDialog and cleared in
     * onDismiss, so it tracks the most recent dialog.
     */
    static boolean isOpened;

    interface OnEmailDialogSelected {
        void onFinishFormView(String userEmail);
        void onEmailSelected(String userEmail);
    };

    private OnEmailDialogSelected listener;

   private EditText email;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnEmailDialogSelected) activity;
        } catch (ClassCastException e) {
            // A host that lacks the interface fails here, as soon as the dialog attaches, rather
            // than later on Apply.
            throw new ClassCastException(activity.toString() + "must implement"
                    + OnEmailDialogSelected.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a detached dialog holds no reference to the old activity.
        listener = null;
    }

    @Override
    public void onStop(){
        super.onStop();
        MainActivity.gLogger.putt("WaitingNFCtagDialogFragment.onStop \n");
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    // Our handler for received Intents. This will be called whenever an Intent
    // with a scan data or NFC scan action is broadcast.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Each matched action replaces whatever is in the field with the scanned text; a
            // missing extra yields null, which clears the field.
            if(intent.getAction().equals(Constants.SCAN_DATA_EVENT)){
                String scan = intent.getStringExtra(Constants.SCAN_DATA);
                MainActivity.gLogger.putt("WaitingNFCtagDialogFragment.onReceive  SCAN_DATA_EVENT scan =%s\n", scan);
                email.setText(scan);
            }else if (intent.getAction().equals(Constants.SCAN_NFC_EVENT)) {
                String scan = intent.getStringExtra(Constants.SCAN_DATA_NFC);
                MainActivity.gLogger.putt("WaitingNFCtagDialogFragment.onReceive SCAN_NFC_EVENT scan =%s\n", scan);
                email.setText(scan);
            }
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MainActivity.gLogger.putt("WaitingNFCtagDialogFragment.onCreateDialog \n");
        isOpened = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setTitle("Please scan/enter email ");
        builder.setCancelable(false);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View v = inflater.inflate(R.layout.email_dialog, null);
        // email is assigned here, before onResume registers the receiver, so onReceive always
        // finds the field set.
        email = (EditText) v.findViewById(R.id.editTextEmail);

        builder.setView(v)
                // Add action buttons
                .setPositiveButton("Apply", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String email1 = email.getText().toString();
                        // Passes the text as it stands, even when empty, with no format check.
                        listener.onFinishFormView(email1);
                        EmailDialogFragment.this.dismiss();
                    }
                })
                .setNegativeButton("Cancel", null);


        return   builder.create();
    }

    @Override
    public void onResume(){
        super.onResume();
        MainActivity.gLogger.putt("WaitingNFCtagDialogFragment.onResume \n");
        IntentFilter mIntentFilter = new IntentFilter(Constants.SCAN_NFC_EVENT);
        mIntentFilter.addAction(Constants.SCAN_DATA_EVENT);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mMessageReceiver, mIntentFilter);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Cleared on every dismissal, whether by Apply, Cancel or any other path.
        isOpened = false;
    }
}
