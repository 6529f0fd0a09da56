/*
 * Records an uncaught exception in the shared log, then hands it to the platform's default handler
 * saved in SdmHandler. If the logger is not open yet, it first opens the log file at the fixed
 * path and writes a start header. The thread id, message and full stack trace are logged, and a
 * long toast appears only when a context was given and the crashing thread has a looper.
 * UtilsSDM.resetDefaultExceptionHandler is called last.
 */
package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;

public class CustomUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	Context context;

    public CustomUncaughtExceptionHandler(Context context) { 
        this.context=context;
    }  
    public void uncaughtException(Thread thread, Throwable ex) { 
    	// if the logger was not opened in the app constructor (open it here)
        if(!SdmHandler.gLogger.isOpened())
        {
        	if(SdmHandler.gLogger.open(ConstantsSdm.LOG_FULLPATH, true))
        	{
        		SdmHandler.gLogger.putt("=== Start log ===\n");
        		SdmHandler.gLogger.putt("OS Version: %s\n", System.getProperty("os.version"));
        	}
        }
        
        SdmHandler.gLogger.putt("CustomUncaughtExceptionHandler.uncaughtException: \n\tThread %d \n\tMessage %s\r\n", thread.getId(), ex.getMessage());
        SdmHandler.gLogger.putt("Stack trace:\r\n%s\n", Log.getStackTraceString(ex));
        
        // a Toast needs a looper, which a worker thread has not
        if (this.context != null && Looper.myLooper() != null)
        {
    		Toast.makeText(this.context, "SDM exception:\n" + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
        
        SdmHandler.androidDefaultUEH.uncaughtException(thread, ex);
        
        UtilsSDM.resetDefaultExceptionHandler();        
    }

}
