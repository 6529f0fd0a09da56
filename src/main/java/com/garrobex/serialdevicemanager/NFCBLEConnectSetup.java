/*
 * Writes a chosen device's address to an NFC tag. onCreate lists sdmHandler's known devices, and a
 * tap on a row sets selectedAddress. A tag delivered through onNewIntent then receives that
 * address as an NDEF text record. A row must be picked before a tag is tapped, otherwise the tag
 * is refused with a prompt.
 */
package com.garrobex.serialdevicemanager;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;

import java.util.ArrayList;

/**
 * The counterpart of NFCBLEConnect: the user picks a known device, then taps an NFC tag, and the
 * device's address is written to the tag as an NDEF text record ("AA:BB:CC:DD:EE:FF"), which
 * NFCBLEConnect later reads to connect that device.
 */
public class NFCBLEConnectSetup extends NfcActivity
{
    /**
     * Stays null until a row is picked, and onNewIntent refuses to write while it is null.
     */
    String selectedAddress;
    TextView instruction;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nfc_ble_connect_setup_sdm);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        instruction = (TextView) findViewById(R.id.nfc_setup_instruction);
        // A private copy keeps list positions matched to the rows built below, even if the
        // handler's list changes later.
        final ArrayList<SioDevice> devices = new ArrayList<SioDevice>(sdmHandler.getKnownDeviceList());
        ArrayList<String> rows = new ArrayList<String>();
        for (SioDevice device : devices) {
            // Each row shows the name on the first line and the address on the second.
            rows.add(device.getDeviceName() + "\n" + device.getDeviceAddr());
        }
        ListView list = (ListView) findViewById(R.id.nfc_setup_devices);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the copied list, which was built in the same order as the
                // rows.
                selectedAddress = devices.get(position).getDeviceAddr();
                instruction.setText(getString(R.string.nfc_setup_tap_tag_sdm, selectedAddress));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar's up arrow just closes this screen.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // Either a missing tag or no chosen device gets the same "pick a device" prompt, and
        // nothing is written.
        if (tag == null || selectedAddress == null)
        {
            Toast.makeText(this, R.string.nfc_setup_pick_device_sdm, Toast.LENGTH_LONG).show();
            return;
        }
        Ndef ndef = Ndef.get(tag);
        try
        {
            ndef.connect();
            // A text record with language code "en" holds the address as its text. The write
            // replaces the message already on the tag.
            ndef.writeNdefMessage(new NdefMessage(NdefRecord.createTextRecord("en", selectedAddress)));
            ndef.close();
            SdmHandler.gLogger.putt("NFCBLEConnectSetup. %s written to the tag\n", selectedAddress);
            Toast.makeText(this, getString(R.string.nfc_setup_written_sdm, selectedAddress), Toast.LENGTH_LONG).show();
        } catch (Exception e)
        {
            SdmHandler.gLogger.putt("NFCBLEConnectSetup. write failed: %s\n", e.toString());
            try
            {
                // Closing may fail again, for example on a null or already closed connection. That
                // error is ignored so the toast still shows.
                ndef.close();
            } catch (Exception ignored)
            {
            }
            Toast.makeText(this, R.string.nfc_setup_failed_sdm, Toast.LENGTH_LONG).show();
        }
    }
}
