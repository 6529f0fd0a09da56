/*
 * Array adapter that shows each InstalledApp as a list_item_with_icon_sdm row with its name and
 * icon.
 */
package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ReaderItemAdapter extends ArrayAdapter<InstalledApp> {
	 private Context context;
	 private final ArrayList<InstalledApp> items;
	 
	 public ReaderItemAdapter(Context context, ArrayList<InstalledApp> items) {
		super(context, R.layout.list_item_with_icon_sdm, items);
		this.context=context;
		this.items=items;     
	}


	@Override
	 public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	  
	    // A new row is inflated on every call and convertView is not reused; with a null parent
	    // the attach flag has no effect.
	    View rowView = inflater.inflate(R.layout.list_item_with_icon_sdm, null, true);
	   
	    TextView textView = (TextView) rowView.findViewById(R.id.item_name);
	    ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
	    textView.setText(items.get(position).getName());
	    imageView.setImageDrawable(items.get(position).getIcon());
	   
	    return rowView;
	 }

}
