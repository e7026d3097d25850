/*
 * Keeps the Bluetooth devices a scan reports, in the order first seen and without repeats, and
 * serves them to a list view as built-in two-line rows of name over address. The list only grows,
 * getCount, getItem and getView all read it, and a row's position doubles as its item id.
 */
package com.galtalin.reflowoven;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The scanned devices, each listed once with its name and address.
 */
public class BleDeviceListAdapter extends BaseAdapter {

    private final ArrayList<BluetoothDevice> bluetoothDevices = new ArrayList<>();
    private final LayoutInflater inflater;

    BleDeviceListAdapter(Activity activity) {
        inflater = activity.getLayoutInflater();
    }

    /**
     * A device already in the list is not added again.
     */
    public void addDevice(BluetoothDevice bluetoothDevice) {
        // contains uses BluetoothDevice.equals, which compares hardware addresses, so a device
        // that many scan results report still gets one row.
        if (!bluetoothDevices.contains(bluetoothDevice))
            bluetoothDevices.add(bluetoothDevice);
    }

    /**
     * Returns null when no device stands at the position.
     */
    public BluetoothDevice getDevice(int position) {
        return (position >= 0 && position < bluetoothDevices.size()) ? bluetoothDevices.get(position) : null;
    }

    @Override
    public int getCount() {return bluetoothDevices.size();}

    @Override
    public Object getItem(int position) {return getDevice(position);}

    @Override
    public long getItemId(int position) {return position;}

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Only a null view is inflated; a recycled row is refilled below, so both text fields are
        // set on every call.
        if (view == null)
            view = inflater.inflate(android.R.layout.simple_list_item_2, viewGroup, false);

        // No range check here, unlike getDevice: position must be below getCount, or get throws.
        BluetoothDevice bluetoothDevice = bluetoothDevices.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(bluetoothDevice.getName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(bluetoothDevice.getAddress());
        return view;
    }
}
