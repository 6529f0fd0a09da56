/*
 * Reads a Bluetooth address from the NDEF text record of an NFC tag and returns it to the caller
 * in colon-separated form. onNewIntent accepts NDEF_DISCOVERED intents with MIME type text/plain,
 * or TECH_DISCOVERED intents whose tag lists the Ndef technology. It hands the tag to an
 * NdefReaderTask, which decodes a well-known text record off the main thread. Back on the main
 * thread, the text must be 12 or 17 characters long; it is normalised and returned under
 * "NFC_RESULT" with RESULT_OK. That happens when isRegistered is set or when isAddressAllowed
 * accepts the address. Otherwise a dialog explains that the option is restricted.
 */
package com.garrobex.serialdevicemanager;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class NFCBLEConnect extends NfcActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_bluetooth_addr_from_nfc);


        Toolbar toolbar =
                (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setCollapsible(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean aboutMe = false;
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            aboutMe = true;
        } else
        {
            aboutMe = super.onOptionsItemSelected(item);
        }

        return aboutMe;
    }


    @Override
    public void onNewIntent(Intent intent)
    {
        // Both branches hand the tag to NdefReaderTask; intents with any other action are ignored.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()))
        {
            SdmHandler.gLogger.putt("onNewIntent   ACTION_NDEF_DISCOVERED \n");
            String type = intent.getType();
            // Only plain-text MIME payloads are read; other NDEF types are just logged.
            if ("text/plain".equals(type))
            {
                SdmHandler.gLogger.putt("onNewIntent   ACTION_NDEF_DISCOVERED MIME_TEXT_PLAIN \n");
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                new NdefReaderTask().execute(tag);

            } else
            {
                SdmHandler.gLogger.putt("onNewIntent   ACTION_NDEF_DISCOVERED NOT TEXT\n");
            }
        }
        // TECH - считывание только метки
        else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()))
        {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String[] techList = tag.getTechList();
            // Ndef.class.getName() gives "android.nfc.tech.Ndef", the form tech lists use; the
            // loop stops at the first match, so the tag is read only once.
            String searchedTech = Ndef.class.getName();
            SdmHandler.gLogger.putt("onNewIntent   ACTION_TECH_DISCOVERED \n");
            for (String tech : techList)
            {
                if (searchedTech.equals(tech))
                {
                    SdmHandler.gLogger.putt("onNewIntent   (ndef == null \n");
                    new NdefReaderTask().execute(tag);
                    break;
                }
            } // end for
        }
    }


    /**
     * Checks length only, not the characters: "AABBCCDDEEFF" (12) and "AA:BB:CC:DD:EE:FF" (17)
     * both pass.
     */
    private boolean isValidNfcAddress(String address)
    {
        if (address.length() == 12 || address.length() == 17)
        {
            return true;
        }
        return false;
    }

    /**
     * For 12 characters, i = 0, 2, 4, 6, 8 builds "AA:BB:CC:DD:EE:" from "AABBCCDDEEFF", and
     * characters 10–11 append "FF". A 17-character input is returned unchanged, and any other
     * length becomes "".
     */
    private String normalizeAddress(String address)
    {
        if (address.length() == 12)
        {
            String normalized = "";
            for (int i = 0; i < 10; i += 2)
            {
                normalized += address.substring(i, i + 2) + ":";
            }
            normalized += address.substring(10, 12);
            return normalized;
        }
        // we did not return - address consist count of chars not 17
        if (address.length() != 17)
        {
            address = "";
        }
        return address;
    }

    private class NdefReaderTask extends AsyncTask<Tag, Void, String>
    {

        @Override
        protected String doInBackground(Tag... tags)
        {
            // Runs on a worker thread; AsyncTask then passes the returned string to onPostExecute
            // on the main thread.
            return readNdefText(tags);
        }

        @Override
        protected void onPostExecute(String result)
        {
            handleNdefText(result);
        }

        protected String readNdefText(Tag... tags)
        {
            String str = null;
            Tag tag = tags[0];

            // Ndef.get returns null when the tag does not support NDEF, so the task returns null
            // and nothing is shown.
            Ndef ndef = Ndef.get(tag);
            if (ndef == null)
            {
                //NDEF is not supported by this Tag.
                SdmHandler.gLogger.putt("NdefReaderTask   (ndef == null \n");
                return null; //null
            }

            // Uses the message cached when the tag was discovered, so no further tag I/O happens
            // here.
            NdefMessage ndefMessage = ndef.getCachedNdefMessage();
            // an empty NDEF tag has no cached message
            if (ndefMessage == null)
            {
                return null;
            }
            NdefRecord[] records = ndefMessage.getRecords();
            for (NdefRecord ndefRecord : records)
            {
                // Only TNF_WELL_KNOWN records of type RTD_TEXT count. The first one that decodes
                // is returned; a decode failure logs and moves on to the next record, and if none
                // decodes the result is null.
                if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN &&
                        Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT))
                {
                    try
                    {
                        return decodeTextRecord(ndefRecord);
                    } catch (UnsupportedEncodingException e)
                    {
                        SdmHandler.gLogger.putt("NdefReaderTask   UnsupportedEncodingException \n");
                    }
                }
            }

            return str;
        }

        private String decodeTextRecord(NdefRecord record) throws UnsupportedEncodingException
        {
            String TextEncoding;
            //bit_7 defines encoding
            //если 7-й бит = 0 > UTF-8 else > UTF-16
            byte[] payload = record.getPayload();
            // The octal mask 0200 is 0x80, which tests the high bit of the status byte.
            if ((payload[0] & 0200) == 0)
            {
                TextEncoding = "UTF-8";
            } else
            {
                TextEncoding = "UTF-16";
            }

            //bits_0-5 define languageCodeLength
            int payloadIndex = 1;
            // The octal mask 0077 is 0x3F; with status byte 0x02 and language "en", the text
            // starts at index 3.
            int languageCodeLength = payload[0] & 0077;
            payloadIndex += languageCodeLength;

            // Decodes everything after the status byte and the language code; the checked
            // exception arises only if the charset name is unknown.
            String result =
                    new String(payload, payloadIndex, payload.length - payloadIndex, TextEncoding);

            return result;
        }

        protected void handleNdefText(String text)
        {
            // Null means no readable text record was found; nothing is shown and the activity
            // stays open for another tap.
            if (text != null)
            {
                SdmHandler.gLogger.putt("NdefReaderTask   onPostExecute %s \n", text);

                if (!isValidNfcAddress(text))
                {
                    Toast.makeText(NFCBLEConnect.this, "Please use NFC data like 'AABBCCDDEEFF' or " +
                            "'AA:BB:CC:DD:EE:FF'", Toast.LENGTH_LONG).show();
                    return;
                }

                String formattedAddr = normalizeAddress(text);

                // When isRegistered is set, the known-device check is skipped and any well-formed
                // address is returned.
                if(isRegistered)
                {
                    Toast.makeText(NFCBLEConnect.this, "NFC DATA : " + text, Toast.LENGTH_LONG).show();
                    Intent intent = new Intent();
                    setResult(Activity.RESULT_OK, intent.putExtra("NFC_RESULT", formattedAddr));
                    finish();
                    return;
                }

                // Otherwise the normalised address must pass isAddressAllowed before it is
                // returned with the same result as above.
                if (isAddressAllowed(formattedAddr))
                {
                    Toast.makeText(NFCBLEConnect.this, "NFC DATA : " + text, Toast.LENGTH_LONG).show();
                    Intent intent = new Intent();
                    setResult(Activity.RESULT_OK, intent.putExtra("NFC_RESULT", formattedAddr));
                    finish();
                    return;
                }

                String message = "To use RFID-NFC Bluetooth connect option use genuine Northwind brand or Contoso brand device or buy app license key";
                // Reached only for an address that belongs to a known device which isDeviceGenuine
                // rejects.
                showFinishDialog(message);
            }
        }
    }

    // A known device must be genuine; addresses of unknown devices are allowed.
    private boolean isAddressAllowed(String addr)
    {
        // Compares with exact, case-sensitive string equality against the normalised form; the
        // first known device with an equal address decides the outcome, and an empty list or no
        // match returns true.
        SearchableList<SioDevice> devices = sdmHandler.getKnownDeviceList();
        if (devices.size() > 0)
        {
            for (SioDevice devp : devices)
            {
                String address = devp.getDeviceAddr();
                if (address.equals(addr))
                {
                    return isDeviceGenuine(sdmHandler, devp);
                }
            }
        }
        return true;
    }

}
