/*
 * Shows a crash or report screen whose title and message come from the launching intent, and on
 * Yes packs the app log, the device database and, if chosen, a logcat dump into one zip that it
 * uploads through CihEngine. The Yes path first asks for a name to tie to the log when none is
 * stored, then for the upload password; both prompts reuse one dialog builder. The name and the
 * logcat choice are read from SharedPreferences in onCreate and written back after the name prompt
 * and in onDestroy. Upload results come back to this activity as the CihResponseListener, which
 * resends the same zip until the third error and deletes the zip once the attempt ends.
 */
package com.garrobex.nfcleadcapture.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.nfcleadcapture.Constants;
import com.garrobex.nfcleadcapture.MainActivity;
import com.garrobex.nfcleadcapture.R;
import com.garrobex.nfcleadcapture.cih.CihEngine;
import com.garrobex.nfcleadcapture.cih.CihResponseListener;

import java.io.File;
import java.util.Calendar;

@SuppressLint("DefaultLocale")
public class ForceCloseActivity extends Activity implements CihResponseListener
{
    private static final String TAG = "NFC_LEAD_CAPTURE";
    View layout;
    Dialog progressDialog;
    private final String PREF_LOG_ASSOCIATE_NAME = "log_associate_name";
    private final String PREF_INCLUSE_SYS_LOG = "include_system_log";
    /**
     * Shared by askForIslLogin and askForLogPassword; each call sets its view, message and both
     * buttons again before showing, so settings from one prompt do not carry into the other.
     */
    private AlertDialog.Builder dlgAskLogPassword = null;
    private String m_strDeviceId = null;
    private String m_strLogname = null;
    private String m_strTitle = null;
    private String m_strMessage = null;
    /**
     * Name tied to uploaded logs and sent with the upload; an empty value makes Yes ask for it
     * first.
     */
    private String m_strIslLogin = null;
    private String m_strLogPassword = null;
    /**
     * Whether the logcat dump goes into the zip; changed only when the password prompt is
     * confirmed.
     */
    private boolean m_bSysLog = true;
    /**
     * Full path of the zip being uploaded, kept so retries resend the same file and the response
     * handlers can delete it.
     */
    private String strZipname;
    /**
     * Failed upload attempts for the current zip; reset before each new upload and after the third
     * error.
     */
    private int iRetry = 0;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forcecloseactivity);

        Intent intent = getIntent();
        m_strDeviceId = intent.getStringExtra("deviceid");
        m_strLogname = intent.getStringExtra("logname");
        m_strIslLogin = intent.getStringExtra("isl_user");
        m_strTitle = intent.getStringExtra("title");
        m_strMessage = intent.getStringExtra("message");

        // Runs after the extras are read, so the stored name replaces any isl_user extra; with no
        // stored preference the name is empty.
        loadPreferences();
        MainActivity.gLogger.putt("RegisterActivity.onCreate\n");
        Log.i(TAG, "ForceClose.onCreate");
        setTitle(m_strTitle);
        TextView textMessage = (TextView) findViewById(R.id.textMessage);
        textMessage.setText(m_strMessage);

        // yes button
        Button btnYes = (Button) findViewById(R.id.buttonYes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "Yes");
                // A null or empty name sends the user to the name prompt first; otherwise straight
                // to the password prompt.
                if (m_strIslLogin == null || m_strIslLogin.length() == 0)
                    askForIslLogin();
                else
                    askForLogPassword();
            }
        });
        // No button
        Button btnNo = (Button) findViewById(R.id.buttonNo);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "No");
                // No closes this screen without sending anything.
                finish();
            }
        });
        // Created here so both prompts, opened only from the Yes handler, always find it non-null.
        dlgAskLogPassword = new AlertDialog.Builder(this);
    }
    /**
     * Asks for the name to tie to logs; OK with a non-empty name stores it and moves on to the
     * password prompt, Cancel closes the activity.
     */
    @SuppressWarnings("deprecation")
    private void askForIslLogin() {
        LayoutInflater li = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = li.inflate(R.layout.log_password, (ViewGroup) findViewById(R.id.llLogPassword));
        final EditText editPassword = (EditText) v.findViewById(R.id.editLogPassword);
        final CheckBox checkSendLogcat = (CheckBox) v.findViewById(R.id.checkSendLogcat);
        // The field comes from the log_password layout, so its input type is set to plain text
        // here for entering a name.
        editPassword.setInputType(InputType.TYPE_CLASS_TEXT);
        // Hidden because the logcat choice belongs to the password prompt.
        checkSendLogcat.setVisibility(View.GONE);

        dlgAskLogPassword.setCancelable(true);
        dlgAskLogPassword.setView(v);
        dlgAskLogPassword.setMessage("Please enter a name to associate with log files");
        dlgAskLogPassword.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                m_strIslLogin = editPassword.getText().toString();
                // An empty name only shows a toast and the dialog closes, leaving the Yes and No
                // buttons to start again.
                if (m_strIslLogin != null && m_strIslLogin.length() > 0) {
                    // Persists the name at once, together with the current logcat choice.
                    savePreferences();
                    askForLogPassword();
                }
                else
                    Toast.makeText(getApplicationContext(), "Name is required to send log.", Toast.LENGTH_LONG).show();
            }
        });
        dlgAskLogPassword.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        dlgAskLogPassword.show();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Asks for the upload password and the logcat choice, then builds the zip name, archives the
     * files and starts the upload; a password equal to the stored name sends the user back to the
     * name prompt.
     */
    @SuppressWarnings("deprecation")
    private void askForLogPassword()
    {
        MainActivity.gLogger.putt("ForceCLoseActivity.doSendLog\n");
        LayoutInflater li = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = li.inflate(R.layout.log_password, (ViewGroup) findViewById(R.id.llLogPassword));
        final EditText editPassword = (EditText) v.findViewById(R.id.editLogPassword);
        final CheckBox checkSendLogcat = (CheckBox) v.findViewById(R.id.checkSendLogcat);
        // Pre-checked with the stored choice so the last setting is offered again.
        checkSendLogcat.setChecked(m_bSysLog);

        dlgAskLogPassword.setCancelable(true);
        dlgAskLogPassword.setView(v);
        dlgAskLogPassword.setMessage("Please enter password for Log");
        dlgAskLogPassword.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                m_strLogPassword = editPassword.getText().toString();
                if (m_strLogPassword.equals(m_strIslLogin)) {
                    Toast.makeText(getApplicationContext(), "CIH name must be different from log upload password", Toast.LENGTH_LONG).show();
                    askForIslLogin();
                }
                else {
                    m_bSysLog = checkSendLogcat.isChecked();
                    Calendar Cal = Calendar.getInstance();
                    // Six uses of the same Calendar give the local time as yyyyMMdd_HHmmss.
                    String strTime = String.format("%tY%tm%td_%tH%tM%tS", Cal, Cal, Cal, Cal, Cal, Cal);
                    String strLogname = m_strLogname;
                    // Keeps only the file name; with no slash, lastIndexOf gives -1 and the whole
                    // string stays.
                    strLogname = strLogname.substring(strLogname.lastIndexOf("/") + 1);
                    MainActivity.gLogger.putt("log name: %s\n", strLogname);
                    Log.i(TAG, "log name: " + strLogname);
                    String strCrash = "";
                    // Titles containing "Force Close", such as the one GlobalExceptionHandler
                    // sends, prefix the zip name with Crash_.
                    if (m_strTitle.indexOf("Force Close") > -1)
                        strCrash = "Crash_";
                    // Example: device id D1 and log path /data/app_log.txt give
                    // FOLDER_PATH/Crash_D1_yyyyMMdd_HHmmss_app_log.txt, which the next line turns
                    // into ..._app_log.zip.
                    strZipname = String.format("%s/%s%s_%s_%s", Constants.FOLDER_PATH, strCrash, m_strDeviceId, strTime, strLogname);
                    // replace changes every ".txt" in the whole path, not only the extension.
                    strZipname = strZipname.replace(".txt", ".zip");
                    Log.i(TAG, "zip name: " + strZipname);
                    MainActivity.gLogger.putt("zip name: %s\n", strZipname);

                    // The logger is closed while its own file is archived and reopened on the same
                    // file name after zipping.
                    MainActivity.gLogger.close();
                    if (m_bSysLog) {
                        String[] strFiles = {
                                m_strLogname,
                                "/sdcard/Logcat.txt",
                                Constants.DEVICE_DB
                        };
                        // LogcatWriter writes the dump to /sdcard/Logcat.txt, the path listed just
                        // above.
                        LogcatWriter.doWriteLogcat("Logcat.txt");
                        Zipper.addToZip(strFiles, strZipname);
                        // The temporary dump is removed once it is in the zip.
                        File logcat = new File("/sdcard/Logcat.txt");
                        if (logcat.exists())
                            logcat.delete();
                    }
                    else {                                                          // app log only
                        String[] strFiles = {
                                m_strLogname,
                                Constants.DEVICE_DB
                        };
                        Zipper.addToZip(strFiles, strZipname);
                    }
                    MainActivity.gLogger.open(MainActivity.gLogger.getFilename(), true);
                    // A new upload starts with a fresh error count.
                    iRetry = 0;
                    doSendLog(strZipname);
                }
            }
        });
        dlgAskLogPassword.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        dlgAskLogPassword.show();
    }
    /**
     * Send log file to CIH
     */
    void doSendLog(String strFileForUpload)
    {
        MainActivity.gLogger.putt("doSendLog: %s\n", strFileForUpload);
        // The dialog cannot be cancelled by the user; only onResponse or onErrorResponse dismiss
        // it.
        showProgress(true, "Sending log to\nupload-service.example");
        // Passes this activity as both context and listener, so the result arrives in onResponse
        // or onErrorResponse below.
        CihEngine.getInstance().doCihUploadLog(this, this, m_strIslLogin, m_strLogPassword, strFileForUpload);
    }
    /**
     * Show process dialog
     */
    private void showProgress(boolean bShow, String strMessage) {
        if (bShow) {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.progress_dialog_sdm, null);
            // show text if provided
            if (strMessage != null) {
                TextView textProcess = (TextView) layout.findViewById(R.id.textProgressProcess);
                textProcess.setText(strMessage);
                textProcess.setTextColor(0xFF00FF00);
            }
            // A new dialog replaces the field on each call; the error handler dismisses the old
            // one before a retry creates the next.
            progressDialog = new Dialog(this);
            progressDialog.setCancelable(false);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(layout);
            progressDialog.show();
            MainActivity.clearParentsBackgrounds(layout);
        }
        else if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    //	Loads application preferences
    private void loadPreferences() {
        SharedPreferences mySharedPrefs = getApplicationContext().getSharedPreferences("NFC_LEAD_CAPTURE_prefs", Context.MODE_PRIVATE);
        m_strIslLogin = mySharedPrefs.getString(PREF_LOG_ASSOCIATE_NAME, "");
        // Defaults to including the system log when nothing is stored.
        m_bSysLog = mySharedPrefs.getBoolean(PREF_INCLUSE_SYS_LOG, true);
    }
    //	Saves application preferences
    private void savePreferences() {
        SharedPreferences mySharedPrefs = getApplicationContext().getSharedPreferences("NFC_LEAD_CAPTURE_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor pref = mySharedPrefs.edit();
        pref.putString(PREF_LOG_ASSOCIATE_NAME, m_strIslLogin);
        pref.putBoolean(PREF_INCLUSE_SYS_LOG, m_bSysLog);
        // commit writes synchronously, so the values are stored before the method returns.
        pref.commit();
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Saves on every exit, including after No, writing back the loaded or updated name and
        // logcat choice.
        savePreferences();
    }
    /**
     * Open alert dialog
     */
    private void showAlert(String strTitle, String strMessage) {
        // Used for failed uploads; its OK button closes the activity.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(strTitle);
        alertDialog.setMessage(strMessage);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertDialog.show();
    }
    /**
     * Ask for log clear
     */
    private void askClearLog() {
        // Shown after a successful upload; Yes empties the app log, and both answers close the
        // activity.
        AlertDialog.Builder dlgAskLogClear = new AlertDialog.Builder(this);
        dlgAskLogClear.setCancelable(true);
        dlgAskLogClear.setMessage("Do you want to clear Log file?");
        dlgAskLogClear.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.gLogger.clear();
                finish();
            }
        });
        dlgAskLogClear.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        dlgAskLogClear.show();
    }
    /**
     * CIH Interface response handler
     */
    @Override
    public void onResponse(int iCmd, boolean bResult, String strCihMessage)
    {
        MainActivity.gLogger.putt("CIH response for command %d: %s, %s\n", iCmd, (bResult)?"true":"false", strCihMessage);
        switch (iCmd) {
            // Only command 8, the log upload, is acted on; other command codes are only logged
            // above.
            case 8:                 // log upload
                // Hides the progress dialog before either result dialog appears.
                showProgress(false, null);
                if (bResult) {
                    Toast.makeText(getApplicationContext(), "CIH response: " + strCihMessage, Toast.LENGTH_LONG).show();
                    askClearLog();
                }
                else
                    showAlert(getString(R.string.app_name), strCihMessage);
                // The zip is deleted on success and on a reported failure alike, so a later send
                // builds a new one.
                FileManager.DeleteFile(strZipname);
                break;
            default:
                break;
        }
    }
    @Override
    public void onErrorResponse(int iCmd, String strErrorMessage)
    {
        // Counts errors for the same zip: the first and second errors resend it, the third shows
        // an alert, deletes the zip and resets the count, so at most three attempts are made.
        iRetry++;
        showProgress(false, null);
        if (iRetry == 3) {
            showAlert("MobileAttendance", strErrorMessage);
            FileManager.DeleteFile(strZipname);
            iRetry = 0;
        }
        else
            doSendLog(strZipname);
    }
}
