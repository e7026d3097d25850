package com.galtalin.reflowoven;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the R.O.C reflow oven, the BLE peripheral that the app drives: it is not the real
 * oven's firmware, only what BleService and MainActivity need to talk to. It offers the services
 * and characteristics that BleService checks, answers the two challenges, sends its five profile
 * rows, stores saved rows, turns on and off, and once temperature indications are on sends a
 * reading each second. Frames from the app are read with the app's own Blowfish class. Replies are
 * posted to the main looper, as a radio answers later, not inside the write.
 */
public class Oven {

    static final String NAME = "R.O.C";
    static final String ADDRESS = "00:11:22:33:44:55";
    private static final UUID CCCD = UUID.fromString("20003afc-0000-0000-0000-000020002902");
    private static final UUID TEMPERATURE = UUID.fromString("f4170e42-eab5-11e5-b1f5-0002a5d5c51b");
    private static final UUID PROFILE = UUID.fromString("f4170e43-eab5-11e5-b1f5-0002a5d5c51b");

    /** The oven this process talks to; OvenGatt hands the app's GATT calls to it. */
    static Oven current;

    final BluetoothDevice device;
    final List<BluetoothGattService> services = new ArrayList<>();
    private final BluetoothGattCharacteristic temperatureCharacteristic;
    private final BluetoothGattCharacteristic profileCharacteristic;
    private final Blowfish blowfish = new Blowfish();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;

    /** The five stored rows: byte 0 the index, 1-4 temperatures less 49, 5-8 times, 9 marker, 10-19 name. */
    final byte[][] rows = {
            row(0, 150, 180, 230, 100, 90, 60, 40, 60, 183, "Lead 63/37"),
            row(1, 150, 200, 245, 100, 90, 90, 60, 60, 217, "Lead-free"),
            row(2, 100, 130, 165, 60, 60, 60, 40, 60, 138, "Low temp"),
            row(3, 80, 100, 120, 60, 60, 120, 120, 60, 100, "Bake"),
            row(4, 120, 160, 210, 80, 60, 60, 30, 60, 190, "Custom")};
    /** Every frame received, decrypted, in order. */
    final List<byte[]> frames = new ArrayList<>();
    /** Set by a test: the challenges are answered as an impostor would, with the frame as it came. */
    boolean wrongAnswers;
    /** Set by a test: how many discovery rounds find all services but the last, as a slow peripheral's can. */
    int slowDiscoveries;
    float temperature = 25.0f;
    boolean batteryLow;
    boolean on;
    private final Runnable reading = new Runnable() {
        @Override
        public void run() {
            int tenths = Math.round(temperature * 10);
            send(temperatureCharacteristic, new byte[]{(byte) tenths, (byte) (tenths >> 8),
                    (byte) (on ? 1 : 2), (byte) (batteryLow ? 1 : 0)});
            handler.postDelayed(this, 1000);
        }
    };

    Oven(BluetoothAdapter adapter) {
        current = this;
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            this.gatt = gatt;
            handler.post(() -> shadow().connected());
        });

        services.add(service(standard("1800"), readable("2a00"), readable("2a01"), readable("2a04")));
        services.add(service(standard("1801"), readable("2a05")));
        services.add(service(UUID.fromString("f4170e40-eab5-11e5-b1f5-0002a5d5c51b"), temperatureCharacteristic =
                characteristic(TEMPERATURE, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_INDICATE)));
        services.add(service(UUID.fromString("f4170e41-eab5-11e5-b1f5-0002a5d5c51b"), profileCharacteristic =
                characteristic(PROFILE, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY)));
    }

    private static byte[] row(int index, int preHeat, int soak, int reflow, int coolDown, int preHeatTime,
                              int soakTime, int reflowTime, int coolDownTime, int marker, String name) {
        byte[] row = new byte[20];
        int[] values = {index, preHeat - 49, soak - 49, reflow - 49, coolDown - 49, preHeatTime, soakTime,
                reflowTime, coolDownTime, marker};
        for (int i = 0; i < values.length; i++)
            row[i] = (byte) values[i];
        for (int i = 0; i < name.length(); i++)
            row[10 + i] = (byte) name.charAt(i);
        return row;
    }

    private static UUID standard(String uuid) {
        return UUID.fromString("0000" + uuid + "-0000-1000-8000-00805f9b34fb");
    }

    private static BluetoothGattCharacteristic readable(String uuid) {
        return new BluetoothGattCharacteristic(standard(uuid), BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics)
            service.addCharacteristic(characteristic);
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    private OvenGatt shadow() {
        return Shadow.extract(gatt);
    }

    /** The app wrote a client configuration: temperature indications start or stop. */
    void descriptorWritten(BluetoothGattDescriptor descriptor) {
        if (descriptor.getCharacteristic() == temperatureCharacteristic) {
            handler.removeCallbacks(reading);
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE))
                handler.postDelayed(reading, 1000);
        }
    }

    /** The app wrote a frame to PROFILE: the oven reads its type from the low nibble of byte 0. */
    void frameWritten(byte[] value) {
        byte[] frame = blowfish.bfDecrypt(value.clone());
        frames.add(frame);
        int row = (frame[0] >> 4) & 0x07;
        switch (frame[0] & 0x0f) {
            case 5: // a challenge: its answer is the sent frame encrypted once more
            case 6:
                send(profileCharacteristic, wrongAnswers ? value.clone() : blowfish.bfEncrypt(value.clone()));
                break;
            case 8: // the five rows, in order
                for (byte[] stored : rows)
                    send(profileCharacteristic, stored.clone());
                break;
            case 1: // half of a saved row: bit 7 marks the even bytes, else the odd ones
                for (int i = (frame[0] & 0x80) != 0 ? 2 : 1; i < 20; i += 2)
                    rows[row][i] = frame[i];
                rows[row][0] = (byte) row;
                break;
            case 4: // run
                on = true;
                break;
            case 9: // abort
                on = false;
                break;
            default: // 3, the dummy frame, needs nothing
                break;
        }
    }

    /** The app closed the connection. */
    void disconnected() {
        handler.removeCallbacks(reading);
    }

    private void send(BluetoothGattCharacteristic characteristic, byte[] value) {
        handler.post(() -> {
            if (shadow().isConnected()) {
                characteristic.setValue(value);
                shadow().getGattCallback().onCharacteristicChanged(gatt, characteristic);
            }
        });
    }
}
