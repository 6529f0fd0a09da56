/*
 * Base class for readers built into the handheld device. Each numeric type code is paired with a
 * model-name substring that BuiltInReaderManager matches against Build.MODEL to pick which
 * subclass to create. The manager calls the protected hooks after initReader has run, and reads
 * and writes some of the state fields directly. Scan results leave through postScanData, and
 * formatEPCData converts raw EPC text to the chosen output format.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.garrobex.scanners.RfidScanner;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

public abstract class BuiltInReader {

    /**
     * Type code the manager returns when the resolved list slot holds no reader.
     */
    public static final int BUILTIN_NONE = 0;
	public static final String BUILTIN_RS30_NAME = "EltaLia RS30";
    public static final int BUILTIN_RS30 = 1;
    public static final String BUILTIN_T41_NAME = "Juno_T41";
    public static final int BUILTIN_T41 = 2;
    public static final String BUILTIN_XC1003_NAME = "XC1003";
    public static final int BUILTIN_XC1003 = 3;
    public static final String BUILTIN_ALIEN_NAME = "H450";
    public static final int BUILTIN_ALIEN = 4;
    public static final String BUILTIN_SEUIC_NAME = "PDT-90P";
    public static final int BUILTIN_SEUIC = 5;
    /**
     * Same model string as BUILTIN_SEUIC_NAME, so one model match makes the manager build both the
     * SEUIC and the A9UHF reader.
     */
    public static final String BUILTIN_A9UHF_NAME = "PDT-90P";
    public static final int BUILTIN_A9UHF = 6;

    public static final String BUILTIN_TC75_NAME = "TC75";
    public static final int BUILTIN_TC75 = 7;

    protected Context context;

    /**
     * Not used in this class; the manager reads and writes it directly through getProcInvetory and
     * setProcInvetory.
     */
    protected boolean bProcInvetory;
    protected int triggerScanKeyCode;
    protected int power;
    protected boolean bConstantRead;
    /**
     * Set by a subclass once its initReader succeeds; RS30 sets it only when
     * ReaderManager.InitInstance returns an instance.
     */
    protected boolean bBuiltItReady;

    BuiltInReader(Context context){
        this.context = context;
        bProcInvetory = false;
        bConstantRead = false;
        bBuiltItReady = false;
    }

	protected abstract void initReader();
    protected abstract void startTriggerScan();
    protected abstract void startConstantTriggerScan();
    protected abstract void stopTriggerScan();
    protected abstract int getPower();
    protected abstract void setPower(int power);
    protected abstract boolean isReaderPresent();
    protected abstract int getType();
    protected abstract boolean setRegion(String region);
    protected abstract String getRegion();
    protected abstract String getTemperature();
    protected abstract String getFirmwareVersion();
    protected abstract int getTriggerScanKeyCode();
    protected abstract void setTriggerScanKeyCode(int code);
    protected abstract void setConstantRead(boolean bEnable);
    protected abstract void CModeCommand(boolean bEnable);
    protected abstract void setWakeUp(boolean bEnable);
    protected abstract void writeEPCTagData(byte[] sEPC,  byte[] sData);
    protected abstract void releaseReaderResource();

    /**
     * Forwards decoded data, tagged with the reader's type code, to the CallbacksSender singleton.
     */
    protected void postScanData(int type, String decodeData) {
        CallbacksSender.getInstance().onBuiltInReaderData(type, decodeData);
    }


    /**
     * Reads the output format from preference key built_in_pref_epc_post, falling back to the
     * hex_sdm string resource. It takes the byte order from a resource and lets
     * RfidScanner.formatEPC_TID_CSNData build the result.
     */
    protected String formatEPCData(String originData) {
        String strDataformat = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("built_in_pref_epc_post", context.getString(R.string.hex_sdm));
        String scannerByteOrder = context.getString(R.string.scanner_byte_order_default);
        SdmHandler.gLogger.putt("BuiltInReader formatEPCData.format[%s] byteOrder=%s  \n", strDataformat, scannerByteOrder);
        String scanFormatted = RfidScanner.formatEPC_TID_CSNData(originData, strDataformat,scannerByteOrder );
        SdmHandler.gLogger.putt("BuiltInReader formattedScan.[%s]\n", scanFormatted );
        return scanFormatted;
    }

	/**
	 * Uses the context passed in, not the field. The dialog can't be closed by back or an outside
	 * touch, only by its Ok button.
	 */
	public void showAlert(String msg, Context context){

	    AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
	    builder1.setMessage(msg);
	    builder1.setCancelable(false);

	    builder1.setPositiveButton(
	        "Ok",
	        new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                dialog.dismiss();
	            }
	        });
	        AlertDialog alert11 = builder1.create();
	        alert11.show();
	    }

}
