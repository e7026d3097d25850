/*
 * Hands the app's GATT calls to Oven.current and posts each callback later on the main looper, not
 * inside the call.
 */
package com.galtalin.reflowoven;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Part of the oven stand-in: the phone's side of a GATT connection to the Oven. It offers the
 * oven's services in their order, hands each written frame and descriptor to the oven, and
 * answers each call later on the main looper, as the radio does.
 */
@Implements(BluetoothGatt.class)
public class OvenGatt extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt realGatt;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> discovered = new ArrayList<>();
    private boolean connected;

    /** The oven accepted the connection. */
    void connected() {
        connected = true;
        getGattCallback().onConnectionStateChange(realGatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED);
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        discovered.clear();
        List<BluetoothGattService> services = Oven.current.services;
        // Each discovery round counts slowDiscoveries down, and while it was above zero that round
        // leaves out the last service.
        discovered.addAll(Oven.current.slowDiscoveries-- > 0 ? services.subList(0, services.size() - 1) : services);
        handler.post(() -> getGattCallback().onServicesDiscovered(realGatt, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        return new ArrayList<>(discovered);
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService service : discovered)
            if (service.getUuid().equals(uuid))
                return service;
        return null;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        Oven.current.descriptorWritten(descriptor);
        handler.post(() -> getGattCallback().onDescriptorWrite(realGatt, descriptor, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (!connected)
            return false;
        byte[] value = characteristic.getValue().clone();
        handler.post(() -> {
            getGattCallback().onCharacteristicWrite(realGatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            Oven.current.frameWritten(value);
        });
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        if (connected) {
            connected = false;
            Oven.current.disconnected();
            handler.post(() -> getGattCallback().onConnectionStateChange(realGatt, BluetoothGatt.GATT_SUCCESS,
                    BluetoothProfile.STATE_DISCONNECTED));
        }
    }
}
