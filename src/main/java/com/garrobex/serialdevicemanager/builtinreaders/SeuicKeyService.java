/*
 * Runs as an Android Service that owns the barcode Scanner and a ScanKeyService key callback, and
 * turns their events into local broadcasts. Decoded barcodes go out as ACTION with a "code" extra,
 * and key presses as ACTION_KEY_DOWN with a "key" extra. Clients bind through SeuicKeyBinder to
 * reach the instance directly, then call setLogger and SendCommandScan. onCreate sets everything
 * up with each step in its own try block, and onDestroy tears it down.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.garrobex.loggerlib.Logger;
import com.seuic.scankey.IKeyEventCallback;
import com.seuic.scankey.ScanKeyService;
import com.seuic.scanner.DecodeInfo;
import com.seuic.scanner.DecodeInfoCallBack;
import com.seuic.scanner.Scanner;
import com.seuic.scanner.ScannerFactory;

public class SeuicKeyService extends Service {
	SeuicKeyBinder binder = new SeuicKeyBinder();
    /**
     * Stays a default Logger until a bound client calls setLogger, so messages from onCreate,
     * which runs before the binding is delivered, go here.
     */
    Logger gLogger = new Logger();

	//通知扫描枪代码 该service的ACTION
	public static final String ACTION = "seuic.android.scanner.code_sdm";
	/**
	 * SEUICScanner uses both constants as filter actions and reads the same extras, so sender and
	 * receiver stay in step through these fields.
	 */
	public static final String ACTION_KEY_DOWN = "seuic.android.scanner.key_down";

	
	private Scanner scanner ;
   IKeyEventCallback.Stub callBack = null;
	
	private ScanKeyService scankey = null;

	public void setLogger(Logger lg){
        gLogger = lg;
    }

	public class SeuicKeyBinder extends Binder {
		/**
		 * Returns the running service object itself, so callers invoke its methods directly in the
		 * same process.
		 */
		SeuicKeyService getService() {
		    if(gLogger != null) gLogger.putt("SeuicKeyService.SeuicKeyBinder.getService\n");
			return SeuicKeyService.this;
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	    if(gLogger != null) gLogger.putt("SeuicKeyService.onCreate\n");

        try {
            // Each setup step is wrapped separately so a failure in one still lets the others run.
            // scankey stays null if getInstance throws, and the later calls check for that.
            scankey = ScanKeyService.getInstance();
        } catch (Exception ex) {
            if(gLogger != null) gLogger.putt("SeuicKeyService.onCreate.ScanKeyService.getInstance.Exception: %s\n", ex.getMessage().toString());
        }

        try {
            callBack = new IKeyEventCallback.Stub() {

                @Override
                public void onKeyDown(int keyCode) {
                    if(gLogger != null) gLogger.putt("SeuicKeyService.IKeyEventCallback.onKeyDown. Key: %d\n", keyCode);
                    if(gLogger != null) gLogger.putt("SeuicKeyService.IKeyEventCallback.onKeyDown. send broadcast\n");
                    // Every registered key press is forwarded; SEUICScanner decides which codes
                    // matter.
                    Intent intent = new Intent(ACTION_KEY_DOWN);
                    intent.putExtra("key", keyCode);
                    LocalBroadcastManager.getInstance(SeuicKeyService.this).sendBroadcast(intent);
                }

                @Override
                public void onKeyUp(int keyCode) {
                    if(gLogger != null) gLogger.putt("SeuicKeyService.IKeyEventCallback.onKeyUp. Key: %d\n", keyCode);
                }
            };
        }catch (Exception ex) {
            if(gLogger != null) gLogger.putt("SeuicKeyService.onCreate.IKeyEventCallback.Exception: %s\n", ex.getMessage().toString());
        }

        try {
            // The key codes are passed as one comma-separated string; SetupScanKeyService later
            // replaces this list.
            if (scankey != null)
                scankey.registerCallback(callBack, "250,252,2,3,4,5,6,7,8,9,10,11,59,60,61,62,63,64,65,66,67,68,14,28");
        }catch (Exception ex) {
            if(gLogger != null) gLogger.putt("SeuicKeyService.onCreate.scankey.registerCallback.Exception: %s\n", ex.getMessage().toString());
        }

        try {
            scanner = ScannerFactory.getScanner(this);
            // The result of open is only logged; enable and the decode callback are still set when
            // it returns false.
            boolean ok = scanner.open();
            if(gLogger != null) gLogger.putt("SeuicKeyService.scanner.open(): %B\n", ok);
            scanner.enable();
            scanner.setDecodeInfoCallBack(codeCallBack);
        }catch (Exception ex) {
            if(gLogger != null) gLogger.putt("SeuicKeyService.onCreate.Exception: %s\n", ex.getMessage().toString());
        }
	}
	
	@Override
	public IBinder onBind(Intent intent) {
	    if(gLogger != null) gLogger.putt("SeuicKeyService.onBind\n");
		return binder;
	}
		// 定义用于服务接收消息的处理函数。
	private DecodeInfoCallBack codeCallBack = new DecodeInfoCallBack() {

		@Override
		public void onDecodeComplete(DecodeInfo info) {
            if(gLogger != null) gLogger.putt("SeuicKeyService.DecodeInfoCallBack.onDecodeComplete: %s\n", info.barcode);
			//发送intent 通知 条码数据
			Intent intent = new Intent(ACTION);
			intent.putExtra("code", info.barcode);
			LocalBroadcastManager.getInstance(SeuicKeyService.this).sendBroadcast(intent);
		}
	};

	@Override
	public void onDestroy() {
		if(scanner != null){
			// The decode callback is detached first, before the scanner is disabled and closed.
			scanner.setDecodeInfoCallBack(null);
			scanner.disable();
			scanner.close();
		}
		if(scankey != null)
			scankey.unregisterCallback(callBack);
		super.onDestroy();
	}
	
	
	//service通知 重新扫描
	void SendCommandScan(){
	    if(gLogger != null) gLogger.putt("SeuicKeyService.SendCommandScan\n");
		// scanner is null when onCreate failed before assigning it; a scanner whose open returned
		// false is still asked to scan.
		if(scanner != null)
			scanner.startScan();
		else
			if(gLogger != null) gLogger.putt("SeuicKeyService.SendCommandScan. Scanner is NULL\n");
	}
	
	//重新设置 扫描枪管理 的按键
	void SetupScanKeyService(int strike_key,int photo_key){
	    if(gLogger != null) gLogger.putt("SeuicKeyService.SetupScanKeyService\n");
        if(scankey != null) {
            // Unregisters first, then registers the same callback with the shorter list "250,59"
            // in place of the one set in onCreate.
            scankey.unregisterCallback(callBack);
            scankey.registerCallback(callBack, "250,59");
        }
	}
}
