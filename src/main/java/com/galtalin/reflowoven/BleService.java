/*
 * Runs the Bluetooth Low Energy link to the oven as a bound service and reports every event to the
 * app's screens as local broadcasts. A connection must pass a fixed sequence before temperature
 * data flows. First, service discovery checks the exact service layout and profile notifications
 * are enabled. Then two random challenges are sent, and each reply, once decrypted, must equal the
 * encrypted challenge. After that, a frame-3 write triggers enabling temperature indications, and
 * only that descriptor write marks the link authentic. Each step starts from the previous step's
 * GATT callback, and a failed discovery check or challenge disconnects and kills the whole
 * process.
 */
package com.galtalin.reflowoven;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

public class BleService extends Service {

    /**
     * Action of every intent sendMessage broadcasts; receivers must register for this same action
     * to see any of the extras below.
     */
    private final String BLE_SERVICE_BROADCAST = "GaltaLin";
    /**
     * connect ignores any device whose reported name differs from this exactly; a device with no
     * name never matches.
     */
    private static final String DEVICE_NAME = "R.O.C";
    /**
     * Set on connect and on every notification, cleared by disconnect; being static it is shared
     * by every instance of the service in the process.
     */
    private static boolean bleConnected;
    /**
     * Static flags outlive rebinds and new service instances in the same process; disconnect sets
     * authentic back to false, so each new connection is challenged again.
     */
    private static boolean authentic = false;
    /**
     * Public and static; within this class they are only read, by onBind to decide whether to
     * re-announce the link, and inCycle also gates temperature logging.
     */
    public static boolean ovenOn = false;
    public static boolean inCycle = false;
    /**
     * Temperatures as strings, appended only during a cycle and above 49; private and static, so a
     * rebound or re-created service sends the same list, and nothing in this class removes
     * entries.
     */
    private static ArrayList<String> tempArrayList;
    private Intent intent;
    /**
     * Raw reading in tenths of a degree; decimalTemp keeps the last value below 2800.
     */
    private int temperature;
    private float decimalTemp;
    /**
     * The first four UUIDs, in this order, are the order onServicesDiscovered expects the services
     * to be listed in.
     */
    private static final UUID GENERIC_ACCESS = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    private static final UUID GENERIC_ATTRIBUTE = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");
    private static final UUID REFLOW_OVEN = UUID.fromString("f4170e40-eab5-11e5-b1f5-0002a5d5c51b");
    private static final UUID TEMPERATURE = UUID.fromString("f4170e42-eab5-11e5-b1f5-0002a5d5c51b");
    private static final UUID OVEN_PROFILE = UUID.fromString("f4170e41-eab5-11e5-b1f5-0002a5d5c51b");
    private static final UUID PROFILE = UUID.fromString("f4170e43-eab5-11e5-b1f5-0002a5d5c51b");
    private static final UUID TEMPERATURECCCD = UUID.fromString("20003afc-0000-0000-0000-000020002902");
    private static final UUID OVENPROFILECCCD = UUID.fromString("20003afc-0000-0000-0000-000020002902");
    /**
     * Used for all frame encryption and challenge checks; key1 and key2 hold the encrypted form of
     * each challenge, and keyOne and keyTwo mark which replies matched.
     */
    private Blowfish blowfish;
    private byte[] key1;
    private boolean keyOne = false;
    private byte[] key2;
    private boolean keyTwo = false;
    /**
     * Every frame sent, and every profile frame accepted, has this length.
     */
    private final int PACKET_SIZE = 20;
    /**
     * Expected counts for onServicesDiscovered: the two oven services have one characteristic
     * each, so the other two services must carry four between them.
     */
    private final int SERVICES = 4;
    private final int CHARACTERISTICS = 6;
    /**
     * Static, so a connection opened by one service instance is still written to and closed by
     * another; disconnect clears it.
     */
    private static BluetoothGatt bluetoothGatt;
    private final IBinder localBinder = new LocalBinder();
    /**
     * Extra discovery attempts made when fewer than four services come back; at most two, reset by
     * disconnect.
     */
    private int discoverServicesCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per process and kept across service re-creation, so recorded temperatures
        // persist.
        if (tempArrayList == null)
            tempArrayList = new ArrayList<>();

        blowfish = new Blowfish();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A link that survived an unbind is re-announced on rebind and frame 8 is re-sent, but
        // only while the oven is off and no cycle is running.
        if (bleConnected && !ovenOn && !inCycle) {
            intent = new Intent(BLE_SERVICE_BROADCAST);
            intent.putExtra("isConnected", "true");
            sendMessage(intent);

            loadProfiles();
        }
        intent = new Intent(BLE_SERVICE_BROADCAST);
        intent.putExtra("isBound", "true");
        sendMessage(intent);

        // Sent on every bind, even when the list is empty.
        intent = new Intent(BLE_SERVICE_BROADCAST);
        intent.putStringArrayListExtra("string_array", tempArrayList);
        sendMessage(intent);

        return localBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        intent = new Intent(BLE_SERVICE_BROADCAST);
        intent.putExtra("isBound", "false");
        sendMessage(intent);

        return super.onUnbind(intent);
    }

    /**
     * Sends a packet of frame type 8 filled with bytes from {@link Random}
     * through {@link BleService#writeOvenCharacteristic(byte[])}.
     */
    private void loadProfiles() {
        int max = 255;
        Random r = new Random();
        byte[] profiles = {8, 'S', 'e', 'n', 'd', 'R', 'a', 'n', 'd', 'o', 'm', 'J', 'u', 'n', 'k', 'B', 'i', 't', 'c', 'h'};

        // High nibble random, low nibble the frame type: a draw of 0xB7 becomes 0xB0, then 0xB8;
        // nextInt(255)+1 yields 1 to 255.
        profiles[0] = (byte) (r.nextInt(max) + 1);
        profiles[0] &= 0xf0;
        profiles[0] |= 8;

        // Overwrites every initializer byte, so only the type nibble is fixed.
        for (int c = 1; c < PACKET_SIZE; c++) {
            profiles[c] = (byte) (r.nextInt(max) + 1);
        }

        writeOvenCharacteristic(profiles);
    }

    /**
     * Enables notifications on the profile characteristic.
     * @param gatt The {@link BluetoothGatt} interface.
     */
    private void writeProfileDescriptor(BluetoothGatt gatt) {
        // Its completion in onDescriptorWrite starts the first challenge; a missing service,
        // characteristic or descriptor skips the write, and the handshake then never starts.
        BluetoothGattCharacteristic mProfileCharacteristic;
        BluetoothGattDescriptor mCCCDContainer;

        BluetoothGattService profileService = gatt.getService(OVEN_PROFILE);
        if(profileService != null) {
            mProfileCharacteristic = profileService.getCharacteristic(PROFILE);
            if(mProfileCharacteristic != null) {
                gatt.setCharacteristicNotification(mProfileCharacteristic, true);
                mCCCDContainer = mProfileCharacteristic.getDescriptor(OVENPROFILECCCD);
                if(mCCCDContainer != null) {
                    mCCCDContainer.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(mCCCDContainer);
                }
            }
        }
    }

    /**
     * Enables indications on the temperature characteristic after both keys have been verified.
     * @param gatt The {@link BluetoothGatt} used for indications.
     */
    private void writeTemperatureDescriptor(BluetoothGatt gatt) {
        // Called from onCharacteristicWrite once both replies matched; its successful completion
        // is what marks the link authentic, and a skipped write leaves it unauthenticated.
        BluetoothGattCharacteristic mTemperatureCharacteristic;
        BluetoothGattDescriptor mCCCDContainer;

        BluetoothGattService temperatureService = gatt.getService(REFLOW_OVEN);
        if(temperatureService != null) {
            mTemperatureCharacteristic = temperatureService.getCharacteristic(TEMPERATURE);
            if(mTemperatureCharacteristic != null) {
                gatt.setCharacteristicNotification(mTemperatureCharacteristic, true);
                mCCCDContainer = mTemperatureCharacteristic.getDescriptor(TEMPERATURECCCD);
                if(mCCCDContainer != null) {
                    mCCCDContainer.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    gatt.writeDescriptor(mCCCDContainer);
                }
            }
        }
    }

    /**
     * Generates a random 20-byte challenge with frame type 5 in the low nibble of the first byte,
     * sends it through {@link BleService#writeOvenCharacteristic(byte[])} and keeps its encrypted
     * form to compare with the oven's answer.
     */
    private void getKey1() {
        int max = 255;
        int min = 1;
        int frame = 5;
        SecureRandom r = new SecureRandom();

        // A first draw of 0x3C becomes 0x30, then 0x35, so the oven sees type 5 in the low nibble.
        key1 = new byte[PACKET_SIZE];
        key1[0] = (byte) (r.nextInt(max) + min);
        key1[0] &= 0xf0;
        key1[0] |= frame;

        for(int c = 1; c < PACKET_SIZE; c++){
            key1[c] = (byte) (r.nextInt(max) + min);
        }

        // The plain challenge is sent first, as writeOvenCharacteristic encrypts a copy, and key1
        // is then replaced by its encryption for comparison with the decrypted reply.
        writeOvenCharacteristic(key1);
        key1 = blowfish.bfEncrypt(key1);
    }

    /**
     * Second challenge, built like getKey1 with frame type 6 and sent only after the first reply
     * matched; key2 keeps its encrypted form for the second comparison.
     */
    private void getKey2() {
        int max = 255;
        int min = 1;
        int frame = 6;
        SecureRandom r = new SecureRandom();

        key2 = new byte[PACKET_SIZE];
        key2[0] = (byte) (r.nextInt(max) + min);
        key2[0] &= 0xf0;
        key2[0] |= frame;

        for(int c = 1; c < PACKET_SIZE; c++){
            key2[c] = (byte) (r.nextInt(max) + min);
        }

        writeOvenCharacteristic(key2);
        key2 = blowfish.bfEncrypt(key2);
    }

    /**
     * Frame type 3 with random payload, sent after the second reply matches; its write callback is
     * what triggers enabling temperature indications.
     */
    private void writeDummy() {
        int max = 255;
        Random r = new Random();
        // Every byte is overwritten below.
        byte[] dummyFrame = {3, -1, -100, -47, 74, -128, 15, 79, -2, -17, -70, 56, 98, 12, 6, 7, 13, 27, 33, 42};

        dummyFrame[0] = (byte) (r.nextInt(max) + 1);
        dummyFrame[0] &= 0xf0;
        dummyFrame[0] |= 3;

        for(int c = 1; c < PACKET_SIZE; c++){
            dummyFrame[c] = (byte) (r.nextInt(max) + 1);
        }

        writeOvenCharacteristic(dummyFrame);
    }

    /**
     * Called when user actually abort the session in app.
     */
    public void abortSession() {
        // Frame type 9 with random payload; the write's boolean result is not returned to the
        // caller.
        int max = 255;
        Random r = new Random();
        byte[] abortFrame = {9, -3, -100, -47, -128, 74, 65, 49, -2, -67, -73, 76, 98, -12, 6, 7, 13, -127, 33, 42};

        abortFrame[0] = (byte) (r.nextInt(max) + 1);
        abortFrame[0] &= 0xf0;
        abortFrame[0] |= 9;

        for(int c = 1; c < PACKET_SIZE; c++){
            abortFrame[c] = (byte) (r.nextInt(max) + 1);
        }
        writeOvenCharacteristic(abortFrame);

    }

    /**
     * Data Encrypted and writes each frame to the Oven.
     * @param data The Characteristic and it's data
     * @return true if written or false if failed.
     */
    public boolean writeOvenCharacteristic(byte[] data) {
        // Created here if onCreate has not yet set it on this instance.
        if(blowfish == null) {
            blowfish = new Blowfish();
        }

        // Arrays.copyOf pads shorter input with zeros and truncates longer input, so exactly 20
        // bytes are encrypted and the caller's array is left unchanged.
        byte[] encryptData = blowfish.bfEncrypt(Arrays.copyOf(data, PACKET_SIZE));

        if (bluetoothGatt != null) {
            BluetoothGattCharacteristic mProfileCharacteristic;
            BluetoothGattService service = bluetoothGatt.getService(OVEN_PROFILE);

            if (service != null) {
                mProfileCharacteristic = service.getCharacteristic(PROFILE);
                if (mProfileCharacteristic != null) {
                    // A write with response, so onCharacteristicWrite fires and drives the next
                    // handshake step.
                    mProfileCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    mProfileCharacteristic.setValue(encryptData);
                    // True only means the write was started; its outcome arrives in
                    // onCharacteristicWrite.
                    return bluetoothGatt.writeCharacteristic(mProfileCharacteristic);
                }
            }
        }
        // Reached when there is no connection, or the profile service or characteristic has not
        // been discovered.
        return false;
    }

    /**
     * Connects to the chosen device if it is the oven.
     * @param bluetoothDevice The selected {@link BluetoothDevice} to connect to.
     */
    public void connect(BluetoothDevice bluetoothDevice) {

        // Ignored while already connected or for any other device; autoConnect false makes one
        // direct attempt, and the callbacks drive everything after.
        if (!bleConnected && DEVICE_NAME.equals(bluetoothDevice.getName())) {
            bluetoothGatt = bluetoothDevice.connectGatt(this, false, bluetoothGattCallback);
        }
    }

    /**
     * Disconnects and closes the {@link BluetoothGatt} and clears the reference to it.
     */
    public void disconnect() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();

            // Whether close succeeds or throws, the static reference is dropped, so the next
            // connect starts fresh.
            try {
                bluetoothGatt.close();
            } catch (NullPointerException e) {
                bluetoothGatt = null;
            }
            if (bluetoothGatt != null)
                bluetoothGatt = null;

        }
        // The flags are cleared even when no connection existed.
        bleConnected = false;
        authentic = false;
        keyOne = false;
        keyTwo = false;
        discoverServicesCount = 0;
    }

    /**
     * Used for failed discovery checks, failed challenges and status 133: besides clearing the
     * link it ends the app's whole process, not just the service.
     */
    private void disconnectAndDestroy() {
        disconnect();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Callback to let the Bluetooth Low Energy and the Activity know what is going on.
     */
    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Any notification counts as a live link, even before authentication.
            bleConnected = true;

            if (TEMPERATURE.equals(characteristic.getUuid())) {
                byte[] data = characteristic.getValue();

                /**
                 * temperature sent over BLE, and bytes.
                 * oven on, checks if the oven is on
                 * battery
                 */
                if (data != null && data.length > 0) {
                    /**
                     * Temperature.
                     */
                    temperature = (data[1] << 8) & 0xff00 | data[0] & 0xff; // &0xff bit operation else sign extension with bytes is trouble.

                    // Bytes 0 and 1 form a little-endian unsigned value in tenths: 0xE2, 0x03
                    // gives 994, shown as 99.4. At 2800 or more, decimalTemp stays unchanged and
                    // the thermocouple flag goes out, so the next broadcast repeats the last
                    // reading below that.
                    if (temperature < 2800) {
                        decimalTemp = temperature / 10.0F;
                    } else {
                        intent = new Intent(BLE_SERVICE_BROADCAST);
                        intent.putExtra("thermocouple", true);
                        sendMessage(intent);
                    }

                    intent = new Intent(BLE_SERVICE_BROADCAST);
                    // Locale.US keeps a dot as the decimal separator whatever the device locale.
                    intent.putExtra("temperature", String.format(Locale.US, "%.1f", decimalTemp));
                    sendMessage(intent);

                    if (decimalTemp > 49 && inCycle) {
                        tempArrayList.add(String.valueOf(decimalTemp));
                    }

                    /**
                     * Oven is turned on.
                     */
                    intent = new Intent(BLE_SERVICE_BROADCAST);
                    // Byte 2 is sent as a byte extra on every reading, so receivers must read it
                    // as a byte.
                    intent.putExtra("oven_on", data[2]);
                    sendMessage(intent);

                    /**
                     * Battery low.
                     */
                    if(data[3] == 1) {
                        intent = new Intent(BLE_SERVICE_BROADCAST);
                        intent.putExtra("battery_low", data[3]);
                        sendMessage(intent);
                    }
                }
            } else if (PROFILE.equals(characteristic.getUuid())){
                byte[] dataIn = characteristic.getValue();
                // Profile frames of any other length are dropped with no response.
                if (dataIn != null && dataIn.length == PACKET_SIZE) {
                    // Once authentic, frames are passed on as received, without decryption.
                    if(authentic) {
                        intent = new Intent(BLE_SERVICE_BROADCAST);
                        intent.putExtra("row_data", dataIn);
                        sendMessage(intent);
                    } else {

                        boolean challenge;
                        // The decrypted reply is compared first with key1, then with key2, and a
                        // mismatch at either step ends the process; once both match, frames
                        // arriving before authentic is set are ignored.
                        byte[] decryptKey = blowfish.bfDecrypt(dataIn);

                            if(!keyOne) {
                                challenge = Arrays.equals(key1,decryptKey);
                                if(challenge) {
                                    keyOne = true;
                                    // Sending the next challenge from this callback keeps the
                                    // exchange strictly one step at a time.
                                    getKey2();
                                } else {
                                    disconnectAndDestroy();
                                }
                            } else {
                                if(!keyTwo) {
                                    challenge = Arrays.equals(key2,decryptKey);
                                    if(challenge) {
                                        keyTwo = true;
                                        // The dummy frame's write completion, not this match,
                                        // enables temperature indications.
                                        writeDummy();
                                    } else {
                                        disconnectAndDestroy();
                                    }
                                }
                            }
                    }
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The state is broadcast as the strings "true" or "false", not as booleans.
            intent = new Intent(BLE_SERVICE_BROADCAST);

            // Only a successful connect starts discovery, and the rest of the handshake follows
            // from onServicesDiscovered.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                bleConnected = true;
                intent.putExtra("isConnected", "true");
                sendMessage(intent);

                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                bleConnected = false;
                intent.putExtra("isConnected", "false");
                sendMessage(intent);

                // disconnect also resets the handshake flags, so the next connection is challenged
                // from the start.
                disconnect();
            } else if (status == 133) {
                disconnectAndDestroy();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery status does nothing, leaving the link connected but never
            // authenticated.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                int serviceCount = 0;
                int characteristicsCounter = 0;
                ArrayList<UUID> uuid = new ArrayList<>(SERVICES);

                uuid.add(GENERIC_ACCESS);
                uuid.add(GENERIC_ATTRIBUTE);
                uuid.add(REFLOW_OVEN);
                uuid.add(OVEN_PROFILE);

                /**
                 * Services and characteristics that the device should have for secured layered connection
                 * services = 4
                 * characteristics = 6;
                 */
                List<BluetoothGattService> gattServiceList = gatt.getServices();

                // With fewer than four services, discovery is retried at most twice; after that
                // the final else branch ends the process.
                if (gattServiceList.size() < SERVICES && discoverServicesCount < 2) {
                    discoverServicesCount++;
                    gatt.discoverServices();
                    return;
                } else if (gattServiceList.size() == SERVICES){
                    // Each service must sit at the same index as in uuid, so a reordered list
                    // fails the count. Oven services add 1 only when their single characteristic
                    // has the expected UUID, and other services add all of theirs.
                    for (int p = 0; p < gattServiceList.size(); p++) {
                        BluetoothGattService service = gattServiceList.get(p);
                        if (service.getUuid().equals(REFLOW_OVEN)) {
                            List<BluetoothGattCharacteristic> characteristicsList = service.getCharacteristics();
                            if (characteristicsList.size() == 1) {
                                if (characteristicsList.get(0).getUuid().equals(TEMPERATURE)) {
                                    characteristicsCounter += characteristicsList.size();
                                }
                            }
                        } else if (service.getUuid().equals(OVEN_PROFILE)) {
                            List<BluetoothGattCharacteristic> characteristicsList = service.getCharacteristics();
                            if (characteristicsList.size() == 1) {
                                if (characteristicsList.get(0).getUuid().equals(PROFILE)) {
                                    characteristicsCounter += characteristicsList.size();
                                }
                            }
                        } else {
                            List<BluetoothGattCharacteristic> characteristicsList = service.getCharacteristics();
                            characteristicsCounter += characteristicsList.size();
                        }

                        if (service.getUuid().equals(uuid.get(p))) {
                            serviceCount++;
                        }
                    }
                } else {
                    disconnectAndDestroy();
                }

                // Both totals must match exactly before profile notifications are enabled; any
                // other result ends the process.
                if (serviceCount == SERVICES && characteristicsCounter == CHARACTERISTICS) {
                    writeProfileDescriptor(gatt);
                } else {
                    disconnectAndDestroy();
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Both checks run on every descriptor write, and each acts only on success and while
            // not yet authentic.
            if (descriptor.getCharacteristic().getUuid().equals(PROFILE)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if(!authentic) {
                        getKey1();
                    }
                }
            }

            if (descriptor.getCharacteristic().getUuid().equals(TEMPERATURE)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (!authentic) {
                        // Set only here, after temperature indications are enabled, which follows
                        // both matched replies; frame 8 is then sent.
                        authentic = true;
                        loadProfiles();
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

                // With both keys matched, this successful write is the dummy frame's.
                if (!authentic && characteristic.getUuid().equals(PROFILE)) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (keyOne && keyTwo) {
                            writeTemperatureDescriptor(gatt);
                        }
                    }
                }
            // Every successful write of any characteristic is announced with the char extra 'c'.
            if(status == BluetoothGatt.GATT_SUCCESS) {
                Intent intent = new Intent(BLE_SERVICE_BROADCAST);
                intent.putExtra("characteristic", 'c');
                sendMessage(intent);
            }
        }
    };

    /**
     * Passing the references needed to be called outside the application context.
     */
    public class LocalBinder extends Binder {
        /**
         * Lets a client in the same process call public methods such as connect and
         * writeOvenCharacteristic directly on this instance.
         */
        BleService getService() {
            return BleService.this;
        }
    }

    /**
     * Sends the {@link Intent} as a local broadcast.
     * @param intent The {@link Intent}.
     */
    private void sendMessage(Intent intent) {
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
