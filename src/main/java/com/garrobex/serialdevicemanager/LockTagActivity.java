/*
 * Asks the user to confirm a tag lock and hands a payload string back to the caller; the lock
 * itself is not performed here. When ScannerHandler.isDeviceRS4 recognises the "device_name"
 * extra, the memory-bank spinner is hidden and a different warning is shown. Confirming then
 * returns an empty payload. For other devices, the bank name chosen in the spinner selects a fixed
 * six-hex-digit payload. The result stays RESULT_CANCELED until finishWithPayload switches it to
 * RESULT_OK. A static isForeground flag follows the lifecycle, and CallbacksSender gets
 * onShowActivity(6, 1) on create and (6, 0) on destroy.
 */
package com.garrobex.serialdevicemanager;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrobex.scanners.ScannerHandler;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

public class LockTagActivity extends InitDeinitActivity
{


    Spinner memBankSpinner;
    TextView statusView;
    /**
     * Static, so all instances share it; it is set true in onCreate and onResume and false in
     * onPause and onDestroy.
     */
    private static boolean isForeground = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_tag_sdm);

        memBankSpinner = (Spinner) findViewById(R.id.lock_mem_bank);
        statusView=(TextView)findViewById(R.id.tvMsg);

        // Null when the caller passes no name; every RS4 check tests for null first, so a missing
        // name takes the bank-selection path.
        final String deviceName = getIntent().getStringExtra("device_name");

        final Button lockButton = (Button) findViewById(R.id.button_lock_tag);

        if( deviceName != null && ScannerHandler.isDeviceRS4(deviceName))
        {
            statusView.setText("LOCK tag command will prevent future writing of tags user memory");   //meesage for RS4
        }

        lockButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Decided again on each click from the same final deviceName, so it always matches
                // the text and spinner visibility set in onCreate.
                if( deviceName != null && ScannerHandler.isDeviceRS4(deviceName))
                {
                    showRs4LockDialog();
                } else {
                    String memBank = (String) memBankSpinner.getSelectedItem();
                    showLockConfirmDialog(memBank);
                }
            }
        });

        // Default result, so backing out, or leaving after Cancel, reports cancellation to the
        // caller.
        setResult(RESULT_CANCELED);

        isForeground = true;
        CallbacksSender.getInstance().onShowActivity(6, 1);
        if( deviceName != null  && ScannerHandler.isDeviceRS4(deviceName))
            memBankSpinner.setVisibility(View.GONE);
    }




    private void showLockConfirmDialog(final String memBank)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed by tapping outside it, so the user must press Lock or
        // Cancel.
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.lock_cmd_protect_from_writting_mem_bank_sdm) + memBank);
        builder.setMessage(getString(R.string.are_you_sure_sdm));

        //Lock action
        builder.setPositiveButton(getString(R.string.lock_sdm), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                SdmHandler.gLogger.putt("Lock pressed\n");
                // Maps the spinner's bank name to a payload; for example "USER" gives "00C3FF". A
                // name other than TID, USER or EPC hits default, so the result stays canceled and
                // the screen stays open.
                switch (memBank)
                {
                    case "TID":
                        finishWithPayload("0303FF");
                        break;
                    case "USER":
                        finishWithPayload("00C3FF");

                        break;
                    case "EPC":
                        finishWithPayload("0C03FF");
                        break;
                    default:
                }
            }
        });

        //Cancel action
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Cancel only logs and closes the dialog; the activity stays open with its
                // canceled result.
                SdmHandler.gLogger.putt("Cancel pressed\n");
            }
        });

        builder.create().show();
    }


    private void showRs4LockDialog()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("After LOCK, user memory of the chip can't be written");
        builder.setMessage(getString(R.string.are_you_sure_sdm));

        //Lock action
        builder.setPositiveButton(getString(R.string.lock_sdm), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                SdmHandler.gLogger.putt("showRS4Prompt Lock pressed\n");
                // Unlike the bank path, no bank code is sent; the result is still RESULT_OK.
                finishWithPayload("");
            }
        });

        //Cancel action
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                SdmHandler.gLogger.putt("showRS4Prompt Cancel pressed\n");
            }
        });

        builder.create().show();
    }

    /**
     * The payload is stored under the "payload" key; calling finish() right after setResult
     * delivers it to the caller.
     */
    private void finishWithPayload(String payload)
    {
        Intent intent = new Intent();
        intent.putExtra("payload", payload);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        isForeground = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        isForeground = true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        isForeground = false;
        // Closes the onShowActivity(6, 1) call made in onCreate.
        CallbacksSender.getInstance().onShowActivity(6, 0);
    }


}  //End of LockTag
