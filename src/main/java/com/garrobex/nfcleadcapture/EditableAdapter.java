/*
 * Array adapter over string items that also inflates rows holding an EditText with id
 * spinnerTarget. Those rows are filled from one stored value instead of the item text. getView
 * only records the parent that the list passes in, so setViewValue and getEditableView can inflate
 * against it. Before the first getView call, that parent is null.
 */
package com.garrobex.nfcleadcapture;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;

public class EditableAdapter extends ArrayAdapter< String > {
    private String          m_strViewValue = "";
    ViewGroup               m_parent = null;
    private Activity        m_context = null;
    private int             m_iLayoutId = 0;

    public EditableAdapter(Activity context, int textViewResourceId, String[] objects)
    {
        super(context, textViewResourceId, objects);
        m_iLayoutId = textViewResourceId;
        m_context = context;
    }

    /**
     * Stores strValue so that every row later built by getCustomView shows it.
     */
    public void setViewValue(String strValue){
        LayoutInflater inflater = m_context.getLayoutInflater();
        View row = inflater.inflate(m_iLayoutId , m_parent, false);
        EditText label = (EditText) row.findViewById(R.id.spinnerTarget);
        m_strViewValue = strValue;
        label.setText(m_strViewValue);
    }

    public EditText getEditableView(){
        LayoutInflater inflater = m_context.getLayoutInflater();
        View row = inflater.inflate(m_iLayoutId, m_parent, false);
        EditText label = (EditText) row.findViewById(R.id.spinnerTarget);

        return label;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
         m_parent = parent;
        return super.getView(position, convertView, parent);
    }


    /**
     * Ignores position and convertView; each call inflates a new row showing m_strViewValue.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = m_context.getLayoutInflater();
        View row = inflater.inflate(m_iLayoutId , parent, false);
        EditText label = (EditText) row.findViewById(R.id.spinnerTarget);
        label.setText(m_strViewValue);

        return row;
    }


}
