package com.galtalin.reflowoven;

import android.app.Activity;
import android.app.ListFragment;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Lists scanned BLE devices and reports a tapped one to the host Activity, which must implement
 * DeviceItemSelect.
 */
public class BleDeviceListFragment extends ListFragment {

    private DeviceItemSelect deviceItemSelect;
    private BleDeviceListAdapter bleDeviceListAdapter;

    /**
     * @return The Fragment View.
     */
    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ble_device_listview, container, false);
    }

    /**
     * Triggered when the user clicks a device item from the list,
     * notifying the {@link BleDeviceListFragment.DeviceItemSelect} interface of
     * the {@link BluetoothDevice} that was selected.
     * {@inheritDoc}
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A position with no device behind it is ignored rather than passed to the host.
        final BluetoothDevice bluetoothDevice = bleDeviceListAdapter.getDevice(position);
        if (bluetoothDevice == null)
            return;
        deviceItemSelect.onDeviceItemSelect(bluetoothDevice);
    }

    /**
     * When we attach to an Activity we want to ensure that it implements {@link BleDeviceListFragment.DeviceItemSelect}
     * so we can send back a selected {@link BluetoothDevice}.
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time if the host does not implement DeviceItemSelect, so clicks
            // never need a null or type check.
            deviceItemSelect = (DeviceItemSelect) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Interface");
        }
    }

    /**
     * After the Activity has been created we assign the {@link BleDeviceListAdapter} to the
     * {@link BleDeviceListFragment} and display the {@link BluetoothDevice}.
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter exists only from here on, so addDeviceFromMain and list clicks must not
        // happen earlier.
        bleDeviceListAdapter = new BleDeviceListAdapter(getActivity());
        setListAdapter(bleDeviceListAdapter);
    }


    /**
     * Called when new {@link BluetoothDevice} are found during scanning.
     *
     * @param bluetoothDevice Containing BLE devices.
     */
    public void addDeviceFromMain(BluetoothDevice bluetoothDevice) {
        bleDeviceListAdapter.addDevice(bluetoothDevice);
        // Refreshes the list after every added device.
        bleDeviceListAdapter.notifyDataSetChanged();
    }

    /**
     * Interface used to pass back the selected {@link BluetoothDevice} to the hosting Activity.
     */
    public interface DeviceItemSelect {
        void onDeviceItemSelect(BluetoothDevice bluetoothDevice);
    }
}
