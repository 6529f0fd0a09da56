/*
 * Shows the latest scan broadcast and lets the user keep one scanned value as a stored "heartbeat
 * tag". While resumed, it listens for local "scan_data_event" broadcasts and sends an
 * "ability_to_receive_scan_event" broadcast with mode 1 saying it can receive scans. onPause
 * undoes both. Each scan received is displayed with its address, name and a timestamp, and kept in
 * lastScanData. Save copies that value into heartbeatTag and Clear empties it; both write it to
 * default shared preferences under "heartbeat_tag", which onCreate reads back.
 */
package com.garrobex.serialdevicemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MonitorEPCActivity extends InitDeinitActivity
{

    TextView scanDataView;
    TextView heartbeatView;
    Button saveButton;
    Button clearButton;
    /**
     * Empty until the first broadcast arrives, so pressing Save before any scan stores an empty
     * heartbeat tag.
     */
    String lastScanData = "";
    String heartbeatTag = "";
    String deviceAddress = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.monitor_epc_activity_sdm);
        Intent devConnectIntent = getIntent();
        String myDeviceAddr = devConnectIntent.getStringExtra("address");

        TextView lable = (TextView) findViewById(R.id.lable);

        String lableText = getString(R.string.when_this_screen_is_opened_scan_data_will_be_posted_here1) +
                getString(R.string.when_this_screen_is_opened_scan_data_will_be_posted_here2);
        lable.setText(lableText);

        scanDataView = (TextView) findViewById(R.id.scan_data_field);
        heartbeatView = (TextView) findViewById(R.id.tv_heartbeat_tag);

        saveButton = (Button) findViewById(R.id.button_save_tag);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Takes the most recent scan, not what is typed or shown elsewhere, then displays
                // it and persists it at once.
                heartbeatTag = lastScanData;
                heartbeatView.setText(String.format("Heartbeat tag:\n%s", heartbeatTag));
                saveHeartbeatTag();
            }
        });

        clearButton = (Button) findViewById(R.id.button_clear);
        clearButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                heartbeatTag = "";
                heartbeatView.setText(String.format("Heartbeat tag:\n%s", heartbeatTag));
                saveHeartbeatTag();
            }
        });

        // Loaded before the first display, so the stored tag appears as soon as the screen opens.
        loadHeartbeatTag();
        heartbeatView.setText(String.format("Heartbeat tag:\n%s", heartbeatTag));

    }

    @Override
    protected void onPause()
    {
        // Also saved on every pause, so the current value is written even if the activity is later
        // destroyed.
        saveHeartbeatTag();

        // The receiver is removed first, so no scan reaches this screen after it announces it can
        // no longer receive.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(scanReceiver);
        Intent intent = new Intent("ability_to_receive_scan_event");
        intent.putExtra("is_can_receive", false);
        intent.putExtra("address", deviceAddress);
        intent.putExtra("mode", 1);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        // The receiver is registered before readiness is announced, so it is in place by the time
        // any sender reacts.
        LocalBroadcastManager.getInstance(this).registerReceiver(scanReceiver, new IntentFilter("scan_data_event"));
        Intent intent = new Intent("ability_to_receive_scan_event");
        intent.putExtra("is_can_receive", true);
        intent.putExtra("mode", 1);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        super.onResume();
    }

    private BroadcastReceiver scanReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String scanData = intent.getStringExtra("scan_data");
            // This local variable shadows the deviceAddress field; the field is not changed here.
            String deviceAddress = intent.getStringExtra("device_address");
            String deviceName = intent.getStringExtra("device_name");
            showScanResult(deviceAddress, deviceName, scanData);
            // Stored after display; the Save button reads this value.
            lastScanData = scanData;
        }
    };

    private void showScanResult(String deviceAddress, String deviceName, String scanData)
    {
        // hh is a 12-hour hour with no AM/PM marker, so at 14:05:09 the time part reads 02-05-09.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy-hh-mm-ss");
        String currentDateandTime = sdf.format(new Date());

        scanDataView.setText(
                "Address: " + deviceAddress + "\n" +
                        "Name: " + deviceName + "\n\n" +
                        "Timestamp: " + currentDateandTime + "\n" +
                        "Scan data: " + scanData);

    }

    private void loadHeartbeatTag()
    {
        // Returns "" when nothing has been saved yet, which matches the field's initial value.
        heartbeatTag = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("heartbeat_tag", "");
    }

    private void saveHeartbeatTag()
    {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .edit();
        editor.putString("heartbeat_tag", heartbeatTag);
        // commit() writes synchronously, so the value is stored before this method returns.
        editor.commit();
    }
}
