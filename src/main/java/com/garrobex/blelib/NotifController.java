/*
 * An activity that lists connected BLE devices and exchanges Messenger messages with BLEService.
 * It takes its starting list from the "devices" intent extra and shows it through a DeviceAdapter
 * built on that same list. The handler edits the list when the service reports a connect, a
 * disconnect or a stop, and then refreshes the adapter. Tapping a row and confirming sends a
 * disconnect request (what 4) carrying the device address. The stop button, once confirmed, sends
 * what 11. After bindGattService connects, what 1 registers this activity as a client. Every
 * outgoing message carries mMessenger as replyTo, so replies arrive in handler.
 */
package com.garrobex.blelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

public class NotifController extends Activity{

	Button ButtonStopService;
	Messenger m_BLEService = null;
	boolean mIsBound;
	private ArrayAdapter<DeviceSerializable> m_DeviceAdapter;
	private ArrayList<DeviceSerializable> ConnectDevices;
	ListView DeviceListView;    
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, the
     * main thread, so list and adapter changes happen on the UI thread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

			String address = "";
			String info = "";
			int status = 0;
			byte[] data;
			
			// Missing bundle keys come back as null strings and a status of 0 under Bundle
			// defaults.
			Bundle bb = msg.getData();
			if(null != bb) {
				address = bb.getString("address");
				info = bb.getString("info");
				status = bb.getInt("status");
				data = bb.getByteArray("data");
			}            
        	
            switch (msg.what) {
            	case 1: // register client
					LIBHandler.gLogger.putt("NotifController: CMD_REGISTER_CLIENT\n");
					break;
            	case 2: // unregister client
    				LIBHandler.gLogger.putt("NotifController: CMD_UNREGISTER_CLIENT\n");
					break;
            	case 3: // GATT status broadcast
    				// For what 3, the status field chooses the case: 0 removes a device and 3 adds
    				// one; any other status changes nothing.
    				switch(status) {
						case 0: // GATT disconnected
							LIBHandler.gLogger.putt("NotifController: MSG_ACTION_GATT_DISCONNECTED\n");
		        			if (ConnectDevices != null) {
		            			// The loop scans from the end and stops at the first address
		            			// match, so one disconnect removes at most one row.
		            			for(int i = ConnectDevices.size() - 1; i >= 0; i--) {
		            				DeviceSerializable device = ConnectDevices.get(i);
		            				if(device.getAddress().equals(address)){
		            					ConnectDevices.remove(device);
		            					break;
		        					}
		            			}
		        			}
							// The adapter wraps this same list, so it only redraws when notified
							// after the edit.
							m_DeviceAdapter.notifyDataSetChanged();
    						break;
						case 3: // GATT connected
    						// The info string is passed in as the device name shown by
    						// DeviceAdapter.
    						ConnectDevices.add(new DeviceSerializable(address, info));
    						m_DeviceAdapter.notifyDataSetChanged();
    						break;
					}
					break;
            	case 11: // stop service
            		LIBHandler.gLogger.putt("NotifController: CMD_STOP_SERVICE\n");
            		// Clearing the shared list empties the displayed rows once the adapter is
            		// notified.
            		ConnectDevices.clear();
        			m_DeviceAdapter.notifyDataSetChanged();
            		break;
				default:
					break;
			}
        }
    };
    
    
	/**
	 * Wraps handler and is set as replyTo on each outgoing message, so the service can send its
	 * reports back here.
	 */
	Messenger mMessenger = new Messenger(handler);
    
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            LIBHandler.gLogger.putt("NotifController:onServiceConnected !!!!\n");
            // Outgoing messages go through this messenger, so SendMessToBLEservice depends on it
            // being set.
            m_BLEService = new Messenger(service);
			mIsBound = true;
			// What 1 registers this client with the service right after binding.
			Message msg = Message.obtain(null, 1);
			SendMessToBLEservice(msg);
        }

        public void onServiceDisconnected(ComponentName className) {
            LIBHandler.gLogger.putt("NotifController:onServiceDisconnected !!!!\n");
            // Only the flag is cleared; m_BLEService keeps its old messenger.
            mIsBound = false;
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notif_controller);

   		LIBHandler.gLogger.putt("NotifController: onCreate\n");
        
        Intent intent = getIntent();
        int counddevice = intent.getIntExtra("cound_device", 0);
        
		// The adapter and handler both work on this list object taken from the serializable extra.
		ConnectDevices = (ArrayList<DeviceSerializable>) intent.getExtras().getSerializable("devices");

		ButtonStopService = (Button)findViewById(R.id.button_stop_service);
		ButtonStopService.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowDialogSropService();
			}
		});
		
        m_DeviceAdapter = new DeviceAdapter((Activity)this, ConnectDevices);
        DeviceListView = (ListView)findViewById(R.id.devices_connected);
        DeviceListView.setAdapter(m_DeviceAdapter);
        
        DeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the tapped position is captured here; the address is read when the user
				// confirms.
				ShowDialogDisconnect(position);
			}
		});
	}

	void ShowDialogDisconnect(final int position) {
		AlertDialog.Builder Dialog = new AlertDialog.Builder(this);
		Dialog.setTitle(R.string.disconnect_device)
		       .setMessage(R.string.ask_disconnect)
		       .setCancelable(false)
		       .setNegativeButton(android.R.string.no,
		        new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		             dialog.cancel();
		        }
		   })
		  .setPositiveButton(R.string.disconnect,
		    new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	// The address is looked up in the list at confirm time, using the position
		    	// captured at tap time.
		    	String addressDevice = ConnectDevices.get(position).getAddress();
		    	// What 4 asks the service to disconnect the device, with disableTxNotification set
		    	// to false.
		    	Message msg = Message.obtain(null, 4);
		    	Bundle extraB = new Bundle();
		    	extraB.putString("DeviceAddress", addressDevice);
		    	extraB.putBoolean("disableTxNotification", false);
		    	msg.setData(extraB);
		    	SendMessToBLEservice(msg);
		    }
		  });
		AlertDialog alert = Dialog.create();
		alert.show();
	}
	
	void ShowDialogSropService() {
		AlertDialog.Builder Dialog = new AlertDialog.Builder(this);
		Dialog.setTitle(R.string.stop_service)
		       .setMessage(R.string.ask_stop_service)
		       .setCancelable(false)
		       .setNegativeButton(android.R.string.no,
		        new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		             dialog.cancel();
		        }
		   })
		  .setPositiveButton(R.string.stop,
		    new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	// What 11 is the same code the handler treats as a stopped service, where it
		    	// clears the list.
		    	Message msg = Message.obtain(null, 11);
		    	SendMessToBLEservice(msg);
		    }
		  });
		AlertDialog alert = Dialog.create();
		alert.show();
	}
    
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LIBHandler.gLogger.putt("NotifController: onDestroy\n");
	}
	 
	/**
	 * Returns false without binding when already bound. BIND_AUTO_CREATE starts the service if it
	 * is not running.
	 */
	public boolean bindGattService() {
		LIBHandler.gLogger.putt("NotifController:bindgattService()\n");
		if(!mIsBound)
			return bindService(new Intent(this, BLEService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		return false;
	}

	private void unbindGattService() {
		LIBHandler.gLogger.putt("NotifController:unbindBluetoothService()\n");
		if(mIsBound) {
			if(m_BLEService != null) {
				// The unregister message (what 2) is sent while the binding is still open, before
				// the messenger is dropped and the service is unbound.
				Message msg = Message.obtain(null, 2);
				SendMessToBLEservice(msg);
				m_BLEService = null;
			}
			unbindService(mConnection);
			mIsBound = false;
		}
	}
	
	/**
	 * A RemoteException is only printed, so a failed send is otherwise silent.
	 */
	private void SendMessToBLEservice(Message msg) {
		if(msg != null) {
			msg.replyTo = mMessenger;
			try {
				m_BLEService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
