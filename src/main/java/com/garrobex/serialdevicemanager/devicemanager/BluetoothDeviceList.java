/*
 * Holds discovered Bluetooth devices in a SearchableList that can be read by position or by
 * hardware address. add skips null devices and any device whose address the list already finds.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.bluetooth.BluetoothDevice;

import com.garrobex.serialdevicemanager.utilssio.SearchableList;

public class BluetoothDeviceList {

    private SearchableList mList;

    BluetoothDeviceList(SearchableList list)
    {
        this.mList = list;
    }

    boolean add(BluetoothDevice device)
    {
        if( (device != null) && ((BluetoothDevice) mList.get(device.getAddress()) == null) )
            return mList.add(device);
        return false;
    }

    public BluetoothDevice get(int index)
    {
        // A negative index or an empty list gives null; any other index goes straight to the list.
        if( (index >= 0) && (mList.size() > 0) )
            return (BluetoothDevice) mList.get(index);
        return null;
    }
    public BluetoothDevice get(String Address)
    {
        if( Address.contentEquals("") )
            return null;
        return (BluetoothDevice) mList.get(Address);
    }

    void clear()
    {
        mList.clear();
    }

    public int size()
    {
        return mList.size();
    }

    public SearchableList<BluetoothDevice> getList(){
        return this.mList;
    }
}
