/*
 * Handles an uncaught exception: it writes the thread id, message and stack trace to the app
 * logger, starts ForceCloseActivity so the user can send the log, then kills the process and exits
 * with status 10.
 */
package com.garrobex.nfcleadcapture.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garrobex.nfcleadcapture.App;
import com.garrobex.nfcleadcapture.Constants;
import com.garrobex.nfcleadcapture.MainActivity;

public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler
{
    App app;

    public GlobalExceptionHandler(App app)
    {
        this.app = app;
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable ex)
    {
        MainActivity.gLogger.putt("CustomUncaughtExceptionHandler.uncaughtException: \n\tThread %d \n\tMessage %s\r\n", thread.getId(), ex.getMessage());
        MainActivity.gLogger.putt("Stack trace:\r\n%s\n", Log.getStackTraceString(ex));

        // The activity is started before the process is killed.
        openForceClose();

        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }

    /**
     * Open ForceCloseActivity
     */
    private void openForceClose()
    {
        // With no stored main activity, no screen is opened and the process still ends.
        Context myContext = MainActivity.m_MainActivity;
        if (myContext != null) {
            Intent intent = new Intent(myContext, ForceCloseActivity.class);
            intent.putExtra("deviceid", Constants.DEVICE_ID);
            intent.putExtra("logname", MainActivity.gLogger.getFilename());
            // Contains "Force Close", which makes ForceCloseActivity prefix the zip name with
            // Crash_.
            intent.putExtra("title", "NFC Lead Capture Force Close");
            intent.putExtra("message", "WARNING: NFC Lead Capture Force Close has crashed!!!\n" +
                    "Do you want to send log file to upload-service.example?");
            myContext.startActivity(intent);
        }
    }
}
