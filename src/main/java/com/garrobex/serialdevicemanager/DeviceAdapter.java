/*
 * Binds each SioDevice in a SearchableList to a recycled list row showing its index, name,
 * address, serial number, link type and connection status, and turns row gestures into calls on a
 * DeviceActionListener. getView inflates a row once and caches its child views in a ViewHolder
 * stored as the view tag, then rebinds every field on each call. The click handlers read the
 * address currently shown in the row and look the device up by that address, so a recycled row
 * acts on the device it displays. setListener must be called before the user touches a row,
 * because the handlers call the listener directly.
 */
package com.garrobex.serialdevicemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garrobex.bluetooth.BluetoothService;
import com.garrobex.loggerlib.Logger;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;

public class DeviceAdapter extends ArrayAdapter<SioDevice> {
	
	
	/**
	 * Receives settings, connect/disconnect and remove requests; stays null until setListener is
	 * called.
	 */
	DeviceActionListener listener = null;
    /**
     * The same list passed to the ArrayAdapter superclass; looked up by position when binding and
     * by address inside the click handlers.
     */
    SearchableList<SioDevice> mDevices;
	Activity mActivity;
	Logger mLogger;
    
	public DeviceAdapter(Activity context, SearchableList<SioDevice> devices) {
		super(context, R.layout.device_manager_list_sdm , devices);
		SdmSingleton.getInstance();
		mLogger = SdmHandler.gLogger;
		mActivity = context;
		mDevices = devices;
	}
	
	public void setListener(DeviceActionListener listen) {
		this.listener = listen;
	}
	
	/**
	 * Caches a row's child views so findViewById runs only when the row is first inflated.
	 */
	static class ViewHolder {
		TextView idText;
		TextView nameText;
		TextView addressText;
		TextView statusText;
		TextView bleLabel;
		TextView bleTypeText;
		TextView serialNumberText;
		ImageButton settingsButton;
		ImageButton connectButton;
	}

    @Override
	public View getView(final int pos, View convertView, ViewGroup parent) {   
    	ViewHolder viewHolder = null;
    	// A null convertView means no recycled row is available, so a new one is inflated and its
    	// holder built; otherwise the holder saved in the tag is reused.
    	if (convertView == null) {
    		LayoutInflater inflater = mActivity.getLayoutInflater();
    		viewHolder = new ViewHolder();
    		convertView = inflater.inflate(R.layout.device_manager_field_sdm, null);
    		viewHolder.idText = (TextView)convertView.findViewById(R.id.txtId);
    		viewHolder.nameText = (TextView)convertView.findViewById(R.id.txtName);
    		viewHolder.bleLabel = (TextView)convertView.findViewById(R.id.device_namger_ble);
    		viewHolder.addressText = (TextView)convertView.findViewById(R.id.txtAddr);
			viewHolder.statusText = (TextView)convertView.findViewById(R.id.txtStatus);

			viewHolder.bleTypeText = (TextView)convertView.findViewById(R.id.ble_type_name);
			viewHolder.serialNumberText = (TextView)convertView.findViewById(R.id.device_sn);
    		viewHolder.settingsButton = (ImageButton)convertView.findViewById(R.id.btnSettings);
    		viewHolder.connectButton = (ImageButton)convertView.findViewById(R.id.btnConnectDisconnect);
    		convertView.setTag(viewHolder);
    	} else {
    		viewHolder = (ViewHolder)convertView.getTag();	
    	}
    	final ViewHolder holder = viewHolder; 
    	// Handlers are replaced on every bind and capture the holder rather than pos, so they
    	// follow whatever device the row displays when it is pressed.
    	convertView.setOnLongClickListener(new View.OnLongClickListener() {		 
    		@Override
    		public boolean onLongClick(View v) {
    			// The displayed address is the lookup key; if it matches no device, for example
    			// when the row shows the address-not-detected text, the long press does nothing.
    			String addr= holder.addressText.getText().toString();
    			final SioDevice device = mDevices.get(addr);
    			if (device == null) {
    				return false;
    			}
    			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
    	        LayoutInflater inflater = LayoutInflater.from(mActivity);
    	        View dialogView = inflater.inflate(R.layout.remove_device, null);
    	        builder.setView(dialogView);
    	        final CheckBox checkbox = (CheckBox)dialogView.findViewById(R.id.chb_remove_from_db);
    	        checkbox.setText("Also remove from device database");
    	        // Removal from the device database defaults to on; the user can untick it before
    	        // confirming.
    	        checkbox.setChecked(true);
    			builder.setTitle(R.string.remove_from_active_list_sdm);
    			final String message = String.format("Remove this device\n%s[%s] ?", device.getDeviceName(), addr);
    			builder.setMessage(message);
    			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					final boolean removeFromDB = checkbox.isChecked();
    					SdmHandler.gLogger.putt("DeviceAdapter. %s = %B  RemoveFromDB=%B\n", message, true, removeFromDB);
    					// A connected or connecting device gets its disconnect request ahead of
    					// the remove request.
    					int state = device.getDeviceState();
    					// 3 = connected, 2 = connecting; 0 disconnects
    	        		if(state == 3
    	        				|| state == 2) {
    	        			listener.changeConnection(device.getDeviceAddr(), 0);
    	        		}
    					listener.removeDevice(device.getDeviceAddr(), removeFromDB);
    				}
    			});
    			builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					SdmHandler.gLogger.putt("DeviceAdapter. %s = %B\n", message, false);
    				}
    			});
    			builder.show();
    			return false;
    		}
    	});
    	
    	holder.connectButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Defaults to connect (1) and switches to disconnect (0) for a live or pending
				// link, matching the icon chosen in getView.
				int deviceToAction = 1;
				String addr= holder.addressText.getText().toString();
        		SioDevice device = mDevices.get(addr);
        		if(device != null) {
					int state = device.getDeviceState();
					// connected or connecting devices get disconnected (0), others connected (1)
					if(state == 3
						|| state == 2) {
						deviceToAction = 0;
					}
					else{
						deviceToAction = 1;
					}
					listener.changeConnection(device.getDeviceAddr(), deviceToAction);
        		}

			}
		});
        holder.settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String addr= holder.addressText.getText().toString();
				if(addr != null) {
					listener.showSettings(addr);
				}				
			}
		});
    	// Binding uses pos, and every field below is overwritten because the row may still hold
    	// values from a device it showed earlier.
    	SioDevice device = mDevices.get(pos);
			String deviceName = device.getDeviceName();
			String address = device.getDeviceAddr();
			int deviceState = device.getDeviceState();
			String locState = BluetoothService.getStateName(deviceState);
			String bleType = device.getBleName();
			String serialnumber = device.getDeviceSN();
			// Battery level is clamped to 100; a negative value means no percentage is appended to
			// the status.
			int batteryLevel = device.getLastBattLevel();
			if (batteryLevel>100) {
				batteryLevel = 100;
			}
			// Cleared first because only USB devices put text here, and a recycled row might still
			// show an older value.
			holder.bleTypeText.setText("");

			// device types: 2 = BLE, 4 = USB, 1 = SPP, 11 = HID
			if(device.getDeviceType() == 2){
			holder.bleLabel.setText("BLE");
			} else if(device.getDeviceType() == 4){
				holder.bleLabel.setText(mActivity.getString(R.string.usb_sdm));
				holder.bleTypeText.setText(device.getBleName());
			} else if (device.getDeviceType() == 1) {
				holder.bleLabel.setText(mActivity.getString(R.string.spp_sdm));
			} else if (device.getDeviceType() == 11) {
				holder.bleLabel.setText(mActivity.getString(R.string.hid_sdm));
			} else {
				holder.bleLabel.setText("");
			}
    		
	        // The icon shows the action the connect button will take: disconnect while connected
	        // or connecting, connect otherwise.
	        if(deviceState == 3
	        		||deviceState == 2) {
	        	holder.connectButton.setImageResource(R.drawable.ic_menu_disconnect_sdm);	        	
	        } else {
	        	holder.connectButton.setImageResource(R.drawable.ic_menu_connect_sdm);
	        }
	        
	    	// Only a fully connected device (3) gets black name and type text; connecting and idle
	    	// devices are gray.
	    	if(deviceState == 3) {
	    		holder.nameText.setTextColor(Color.BLACK);
	    		holder.bleLabel.setTextColor(Color.BLACK);
	    	}
	    	else {
	    		holder.nameText.setTextColor(Color.GRAY);
	    		holder.bleLabel.setTextColor(Color.GRAY);
	    	}
    	// The index shown is 1-based: position 0 displays 1.
    	holder.idText.setText(String.valueOf(pos+1));
    	if(deviceName != null) holder.nameText.setText(deviceName);
    	else holder.nameText.setText(mActivity.getResources().getString(R.string.name_not_detected_sdm));
    	if(address != null) holder.addressText.setText(address);
    	else holder.addressText.setText(mActivity.getResources().getString(R.string.address_not_detected_sdm));
		if(serialnumber != null) holder.serialNumberText.setText(serialnumber);
		else holder.serialNumberText.setText("");
    	// When connected with a known battery level the percentage is appended, e.g. level 8 shows
    	// the state name plus " 8%" in red because it is under 15, while level 15 stays black.
    	if(locState != null) {
    		if(deviceState == 3 && batteryLevel >= 0) {
				if (batteryLevel > 100) {
					batteryLevel = 100;
				}

    			String readyString = locState + String.format(" %d%%",batteryLevel);
    			if (batteryLevel<15) {
    				holder.statusText.setTextColor(Color.RED);
    			} else {
					holder.statusText.setTextColor(Color.BLACK);
				}
    			holder.statusText.setText(readyString);
    		} else {
    			holder.statusText.setTextColor(Color.BLACK);
				holder.statusText.setText(locState);
			}
    	} else {
			holder.statusText.setTextColor(Color.BLACK);
			holder.statusText.setText(mActivity.getResources().getString(R.string.status_not_detected_sdm));
		}
		return convertView;
    }
    
    /**
     * Callbacks used by the row handlers; connectOrDisconnect is 1 to connect and 0 to disconnect,
     * and delete tells whether the device database entry is removed as well.
     */
    public interface DeviceActionListener {	
		public void showSettings(String address);
		public void changeConnection(String address, int connectOrDisconnect);
		public void removeDevice(String address, boolean delete);
	}

}
