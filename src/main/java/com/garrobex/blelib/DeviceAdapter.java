/*
 * Renders each DeviceSerializable as one list row showing its name and address. Resource strings
 * stand in when either value is null. The adapter holds the same list it hands to ArrayAdapter, so
 * the owner of that list can change it and call notifyDataSetChanged to refresh the rows.
 */
package com.garrobex.blelib;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class DeviceAdapter extends ArrayAdapter<DeviceSerializable>
{
	ArrayList<DeviceSerializable> devices;
	Activity activity;
	
	DeviceAdapter(Activity activity, ArrayList<DeviceSerializable> devices) 
	{
		super(activity, R.layout.listitem_device, devices);
		this.devices = devices;		
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// A new row is inflated on every call and convertView is not reused; with a null parent,
		// the layout parameters of the root are not applied.
		View v = activity.getLayoutInflater().inflate(R.layout.listitem_device, null);		
		TextView nameText = (TextView) v.findViewById(R.id.device_name);
		TextView addrText = (TextView) v.findViewById(R.id.device_address);
		
		// position indexes the shared list, which is the same object the owning activity edits.
		String name = devices.get(position).getName();
		String address = devices.get(position).getAddress();

		if(name != null)
			nameText.setText(name);
		else
			nameText.setText(R.string.name_not_detected);
		if(address != null)
			addrText.setText(address);
		else
			addrText.setText(R.string.address_not_detected);

		return v;
	}

}
