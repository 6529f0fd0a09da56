/*
 * Asks the user for CIH credentials and keeps them only once the server's settings call accepts
 * them. onCreate fills the fields from the stored preferences. Login sends a settings request with
 * this activity as both context and listener. onResponse then either saves the credentials and
 * closes with RESULT_OK, or shows the server's message and stays open.
 */
package com.garrobex.nfcleadcapture;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garrobex.nfcleadcapture.cih.CihEngine;
import com.garrobex.nfcleadcapture.cih.CihResponseListener;

/**
 * CIH login: the user and password are checked with the server's settings call and stored
 * (cih_user, cih_pass) when it accepts them. Cancel returns RESULT_CANCELED.
 */
public class CihAccountActivity extends AppCompatActivity implements CihResponseListener {

    private EditText editUser;
    private EditText editPassword;
    private TextView textMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cih_account);
        editUser = (EditText) findViewById(R.id.editCihUser);
        editPassword = (EditText) findViewById(R.id.editCihPassword);
        textMessage = (TextView) findViewById(R.id.textCihMessage);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty default leaves the field blank the first time the screen opens.
        editUser.setText(prefs.getString(Constants.PREF_CIH_USER, ""));
        editPassword.setText(prefs.getString(Constants.PREF_CIH_PASS, ""));
        findViewById(R.id.buttonCihLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textMessage.setText("Logging in...");
                // The activity is its own listener, so the answer comes back through onResponse or
                // onErrorResponse below.
                CihEngine.getInstance().doCihGetSettings(CihAccountActivity.this, CihAccountActivity.this,
                        editUser.getText().toString(), editPassword.getText().toString());
            }
        });
        findViewById(R.id.buttonCihCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    public void onResponse(int iCmd, boolean bResult, String strCihMessage) {
        if (bResult) {
            // The fields are read again when the answer arrives, so any edit made while waiting is
            // what gets stored; commit() writes synchronously before the activity finishes.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString(Constants.PREF_CIH_USER, editUser.getText().toString())
                    .putString(Constants.PREF_CIH_PASS, editPassword.getText().toString()).commit();
            setResult(RESULT_OK);
            finish();
        } else {
            // A rejected login leaves the screen open with the server's text so the user can
            // retry.
            textMessage.setText(strCihMessage);
        }
    }

    @Override
    public void onErrorResponse(int iCmd, String strErrorMessage) {
        // Network failures also keep the activity open and set no result.
        textMessage.setText("Network error: " + strErrorMessage);
    }
}
