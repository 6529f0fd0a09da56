/*
 * Base activity for NFC screens: it checks registration, requires an enabled NFC adapter and,
 * while resumed, routes tag discoveries back to itself through foreground dispatch. onCreate
 * builds a PendingIntent that relaunches this same class with SINGLE_TOP, so a tag seen while the
 * activity is on top arrives as a new intent to the running instance. It also sets filters for TAG
 * and NDEF discovery and a tech list of NfcV. onResume enables the dispatch and onPause disables
 * it, and both skip the step when no adapter was found. It also offers a dialog that finishes the
 * activity on OK, and a genuineness check for SioDevice objects.
 */
package com.garrobex.serialdevicemanager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.garrobex.scanners.ScannerHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;

public class NfcActivity extends InitDeinitActivity {

    NfcAdapter nfcAdapter;
    PendingIntent pendingIntent;
    IntentFilter[] intentFilters;
    String[][] techLists;

    boolean isRegistered;
    SdmHandler sdmHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sdmHandler = SdmSingleton.getInstance();

        String regKey = sdmHandler.getRegKey();
        // Registered when checkRegistrationCode returns a positive value for the stored key; the
        // result is kept in isRegistered.
        isRegistered = sdmHandler.checkRegistrationCode(regKey) > 0;

        // Initialize the NFC Adapter
        nfcAdapter = ((NfcManager) getSystemService(Context.NFC_SERVICE)).getDefaultAdapter();
        // A missing or disabled adapter ends the activity at once with a toast, and the return
        // stops the dispatch setup from running.
        if (nfcAdapter == null){
            Toast.makeText(this, "NFC not supported", Toast.LENGTH_LONG).show();
            finish();
            return;
        } else if (!nfcAdapter.isEnabled()){
            Toast.makeText(this, "Please enable NFC", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // NFC set up
        pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);

        intentFilters = new IntentFilter[]{tag, ndef};
        // The tech list limits tech-based matching to NfcV, that is ISO 15693, tags.
        techLists = new String[][]{{NfcV.class.getName()}};
    }

    @Override
    public void onPause() {
        super.onPause();
        stopForegroundDispatch();

    }

    private void stopForegroundDispatch() {
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        enableForegroundDispatch();
    }

    private void enableForegroundDispatch() {
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, techLists);
        }
    }

    public void showFinishDialog(String ExitApp) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage(ExitApp);
        builder1.setCancelable(false);
        builder1.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        dialog.dismiss();
                        finish();
                    }
                });
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * For device type 2, the BLE name replaces the device name unless detectScannerType maps that
     * name to 21. The address, the chosen name and the type then go to sdmHandler.isGenuine.
     */
    protected boolean isDeviceGenuine(SdmHandler sdmHandler, SioDevice device) {
        String devName = device.getDeviceName();
        if (device.getDeviceType() == 2 &&
                ScannerHandler.detectScannerType(devName, true) != 21) {
            devName = device.getBleName();
        }

        return sdmHandler.isGenuine(device.getDeviceAddr(), devName, device.getDeviceType());
    }

}
