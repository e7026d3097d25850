/*
 * Runs the single screen of an app that finds a BLE oven controller, binds to BleService, and
 * shows the live temperature, a temperature graph and stored profiles. BleService reports through
 * local broadcasts on the LOCAL_BROADCAST action. broadcastReceiver sorts them by extra key and
 * updates the shared static state (connection, oven on, selected row, profile rows, latest
 * reading) and the fragments. All fragments are added once to two holders and then switched with
 * attach and detach: the device list while disconnected, the graph group and profile list once
 * connected, the editor after a row tap, and the big temperature while a profile runs. User
 * actions reach the oven through BleService writes, and saving and aborting complete only when the
 * service broadcasts a write confirmation.
 */
package com.galtalin.reflowoven;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Marks the class for API level M so lint accepts checkSelfPermission and requestPermissions; the
 * code still guards those calls and the Lollipop scanner with SDK_INT checks at run time.
 */
@TargetApi(Build.VERSION_CODES.M)
public class MainActivity extends AppCompatActivity implements
        BleDeviceListFragment.DeviceItemSelect {

    /**
     * Number of leading bytes in a profile row that hold numbers; the bytes from this index up to
     * PACKET_SIZE hold the profile name (see displayProfileName and setName).
     */
    private static final int DATA_SIZE              = 10;
    /**
     * Also the scan duration: both scan methods post a stop after this many milliseconds.
     */
    private static final int DELAY                  = 3500; // 3.5 seconds
    /**
     * Length of every packet written to the oven; rows are padded or cut to this size with
     * Arrays.copyOf before writing.
     */
    private static final int PACKET_SIZE            = 20;
    /**
     * Offset added to stored bytes 1 to 4 in displayProfile, so a stored 101 is drawn at 150; the
     * receiver also graphs only readings above this value.
     */
    private static final int START_TEMP             = 49;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the location permission
     * answer.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 13;

    /**
     * Advertised name that ends a scan early, and the only name onDeviceItemSelect will connect
     * to.
     */
    private static final String DEVICE_NAME         = "R.O.C";
    /**
     * Intent action that broadcastReceiver is registered for in onResume.
     */
    private static final String LOCAL_BROADCAST     = "GaltaLin";
    /**
     * Action values given to Profile objects: the selected row gets EDIT and every other row gets
     * VIEW.
     */
    private static final String EDIT                = "Edit";
    private static final String VIEW                = "View";

    /**
     * Static, like the session flags below, so the value survives activity recreation within the
     * same process; it is also saved in the instance bundle.
     */
    private static boolean bleConnected;
    /**
     * Set at the end of onCreate once an enabled adapter was found; it gates scanning and receiver
     * registration.
     */
    private boolean bluetoothOn                     = false;
    private boolean bound;
    /**
     * Set by each battery_low broadcast and consumed by the repeating battery warning runnable.
     */
    private boolean batteryLowSeen;

    /**
     * Next x label for a live point in addEntry; set to the history length when the history is
     * replayed.
     */
    private int seconds                             = 0;
    /**
     * Zero until the first thermocouple broadcast, then the wall-clock time in whole seconds of
     * the latest one.
     */
    private int totalSeconds                        = 0;

    private LineChart lineChart;
    private LineChart overlay;

    /**
     * Temperature history from the string_array broadcast, replayed into a new Temperature set by
     * addEntry.
     */
    private static ArrayList<String> temperatureArrayList;
    /**
     * Profile rows received from the oven, indexed by the row number in byte 0; onChartTapped
     * treats a size of 5 as all rows loaded.
     */
    private static final ArrayList<byte[]> profileRowData
                                                    = new ArrayList<>(5);

    /**
     * Posts delayed work on the main thread: scan stops, toast cancels and the battery warning.
     */
    private final MyHandler uiHandler               = new MyHandler(this);
    /**
     * Latest reading as text; it is parsed with Float.valueOf for graph points and for the run
     * threshold.
     */
    private static String temperatureString         = "0.0";

    /**
     * Index of the selected profile row; also packed into the upper bits of byte 0 of run and save
     * packets.
     */
    private static byte currentPosition             = 0;
    /**
     * Set from oven_on broadcasts; while true, taps cannot run or save, and disconnect becomes an
     * abort.
     */
    private static boolean ovenOn                   = false;
    private static boolean batteryIsGood            = true;
    /**
     * True between a successful first save packet and a successful write of the second.
     */
    private static boolean saveProfile              = false;
    /**
     * Set when the user confirms an abort; the next write confirmation then ends the session.
     */
    private static boolean abortSession             = false;

    private FragmentManager fragmentManager;
    private BleDeviceListFragment bleDeviceListFragment;
    private GraphFragment graphFragment;
    private TemperatureFragment temperatureFragment;
    private OverlayFragment overlayFragment;
    private ProfileListFragment profileListFragment;
    private ProfileEditorFragment profileEditorFragment;
    private BigTemperatureFragment bigTemperatureFragment;
    private Toolbar toolbar;

    /**
     * The manager and adapter are fetched once in onCreate; newScanner, scanSettings, scanFilters
     * and scanCallback are built only on Lollipop and later.
     */
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner newScanner;
    private ScanSettings scanSettings;
    private List<ScanFilter> scanFilters;
    private ScanCallback scanCallback;
    private BluetoothManager bluetoothManager;
    /**
     * Set in serviceConnection once the binding completes, and null before that.
     */
    private BleService bleService;
    private ProgressBar progressBar;
    /**
     * Read from a resource boolean, so it follows the configuration qualifier of the loaded
     * resources.
     */
    private boolean landScape;

    // Lifecycle override methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so it applies to the views that setContentView
        // inflates.
        setTheme(R.style.ReflowOvenTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The flag keeps the screen on while this activity's window is visible.
        Window window = getWindow();
        //noinspection ConstantConditions
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (fragmentManager == null) {
            fragmentManager = getFragmentManager();
        }

        landScape = getResources().getBoolean(R.bool.land_scape);
        Drawable drawable = ContextCompat.getDrawable(getBaseContext(),
                R.drawable.progress_bar);
        // The progress bar is indeterminate and hidden until a scan starts; every scan stop path
        // hides it again.
        progressBar = findViewById(R.id.progressBar);
        if (progressBar != null) {
            progressBar.setProgressDrawable(drawable);
        }
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // The navigation icon shows the connection state; broadcastReceiver and the disconnect
        // paths change it later.
        if (bleConnected) {
            toolbar.setNavigationIcon(R.drawable.ic_bluetooth_connect);
        }
        else {
            toolbar.setNavigationIcon(R.drawable.ic_bluetooth_disconnect);
        }

        // Tapping the toolbar starts a new scan only while disconnected, with the device list
        // shown (the graph fragment detached) and Bluetooth available. Platforms below Lollipop
        // use the older adapter scan.
        toolbar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (!bleConnected &&
                    graphFragment.isDetached() &&
                    bluetoothOn) {

                    progressBar.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        startScanOld();
                    }
                    else {
                        startScanNew();
                    }
                }
            }
        });

        // Fragments are created only on a fresh start; after recreation the manager restores them
        // and onStart finds them by tag. Each one is added and, if it should not show in the
        // current state, detached in the same transaction, so later code can switch views with
        // attach and detach alone.
        if (savedInstanceState == null) {

             FragmentTransaction fragmentTransaction;
             // The overlay, temperature and graph fragments share graph_holder and show only while
             // connected.
             if (findViewById(R.id.graph_holder) != null) {
                overlayFragment = new OverlayFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.graph_holder, overlayFragment,
                        "GraphOverlay");
                if (!bleConnected) {
                  fragmentTransaction.detach(overlayFragment);
                }
                fragmentTransaction.commit();
             }

            if (findViewById(R.id.graph_holder) != null) {
                temperatureFragment = new TemperatureFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.graph_holder, temperatureFragment,
                        "Temperature");
                if (!bleConnected) {
                    fragmentTransaction.detach(temperatureFragment);
                }
                fragmentTransaction.commit();
            }

            if (findViewById(R.id.graph_holder) != null) {
                graphFragment = new GraphFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.graph_holder, graphFragment,
                        "LineGraph");
                if (!bleConnected) {
                    fragmentTransaction.detach(graphFragment);
                }
                fragmentTransaction.commit();
            }

            // The device list is the opposite case and shows only while disconnected.
            if (findViewById(R.id.graph_holder) != null) {
                bleDeviceListFragment = new BleDeviceListFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.graph_holder, bleDeviceListFragment,
                        "ListView");
                if (bleConnected) {
                    fragmentTransaction.detach(bleDeviceListFragment);
                }
                fragmentTransaction.commit();
            }

            // The profile list and the editor share bottom_holder; the editor always starts
            // detached and is attached from onProfileItemSelect.
            if (findViewById(R.id.bottom_holder) != null) {
                profileListFragment = new ProfileListFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.bottom_holder, profileListFragment,
                        "ProfileList");
                if (!bleConnected) {
                    fragmentTransaction.detach(profileListFragment);
                }
                fragmentTransaction.commit();
            }

            if (findViewById(R.id.bottom_holder) != null) {
                profileEditorFragment = new ProfileEditorFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.bottom_holder, profileEditorFragment,
                        "ProfileEditor");
                fragmentTransaction.detach(profileEditorFragment);
                fragmentTransaction.commit();
            }

            // The big temperature view starts attached only when the oven is already on.
            if (findViewById(R.id.bottom_holder) != null) {
                bigTemperatureFragment = new BigTemperatureFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.bottom_holder, bigTemperatureFragment,
                        "BigTemp");
                if (!ovenOn) {
                    fragmentTransaction.detach(bigTemperatureFragment);
                }
                fragmentTransaction.commit();
            }
        }
        // getAdapter returns null on a device without Bluetooth, which the check below treats like
        // a disabled adapter.
        if (bluetoothManager == null) {

            bluetoothManager = (BluetoothManager)
                    getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        // A missing or disabled adapter shows a toast and finishes the activity; everything in the
        // else branch relies on an enabled adapter.
        if (bluetoothAdapter == null ||
            !bluetoothAdapter.isEnabled()) {

            LayoutInflater inflater = getLayoutInflater();
            //noinspection ConstantConditions
            View layout = inflater.inflate(R.layout.bluetooth_toast,
                    findViewById(R.id.custom_toast_layout));
            Toast toast = new Toast(getBaseContext());
            toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
            finish();
        }
        else {

            // From Android M, BLE scan results need the location permission. Without it, a dialog
            // explains the need and requests the permission when dismissed; with it but location
            // turned off, only a toast is shown.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Permission");
                    builder.setMessage("Location permission required for scan results");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            // The answer comes back in onRequestPermissionsResult with this
                            // request code.
                            requestPermissions(new String[]{
                                            Manifest.permission.ACCESS_COARSE_LOCATION},
                                    PERMISSION_REQUEST_COARSE_LOCATION);
                        }
                    });
                    builder.create().show();
                }
                else if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED && !isLocationEnabled(this)) {

                    LayoutInflater inflater = getLayoutInflater();
                    //noinspection ConstantConditions
                    View layout = inflater.inflate(R.layout.location_toast,
                            findViewById(R.id.custom_toast_layout));
                    Toast toast = new Toast(getBaseContext());
                    toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setView(layout);
                    toast.show();
                }
            }

            // The newer scanner is set up here on Lollipop and later; low-latency mode with an
            // empty filter list reports every advertising device.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                if (!bluetoothOn) {
                    newScanner = bluetoothAdapter.getBluetoothLeScanner();

                    scanSettings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .build();

                    scanFilters = new ArrayList<>();

                    // Every result goes to the device list; when the named device appears, the
                    // scan stops early and the progress bar is hidden before the DELAY timeout.
                    scanCallback = new ScanCallback() {

                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {

                            BluetoothDevice device = result.getDevice();
                            if (DEVICE_NAME.equals(device.getName())) {
                                newScanner.stopScan(scanCallback);
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                            bleDeviceListFragment.addDeviceFromMain(device);
                        }
                    };
                }
            }
            // Set last, so the scanner objects above exist before onStart or a toolbar tap can
            // start a scan.
            bluetoothOn = true;
        }
    }

    /**
     * Reads the global location mode setting and counts any mode other than off as enabled; if the
     * setting is not found, the stack trace is printed and false is returned.
     */
    private boolean isLocationEnabled(Context context) {

        boolean isLocationEnabled = false;
        try {
            int locationMode = Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.LOCATION_MODE);

            isLocationEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
        catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return isLocationEnabled;
    }

    /**
     * Closes the activity when the location permission was refused; an empty result array, as when
     * the request is interrupted, leaves it open.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        if (requestCode == PERMISSION_REQUEST_COARSE_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                finish();
            }
        }
    }

    /**
     * Builds the styled, empty data set for the profile curve on the overlay chart: straight
     * segments, no value labels, no point circles, left axis. displayProfile finds it again by its
     * Profile label.
     */
    private LineDataSet createProfileSet() {

        LineDataSet lineDataSet = new LineDataSet(null, "Profile");
        lineDataSet.setDrawCubic(false);
        lineDataSet.setDrawValues(false);
        lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        //noinspection ConstantConditions
        lineDataSet.setColor(ContextCompat.getColor(getBaseContext(), R.color.steel_blue));
        lineDataSet.setLineWidth(2f);
        lineDataSet.setCircleSize(0f);
        return lineDataSet;
    }

    /**
     * Same styling as createProfileSet, but with cubic smoothing and a different color, for the
     * live readings; addEntry looks it up by the Temperature label.
     */
    private LineDataSet createSet() {

        LineDataSet lineDataSet = new LineDataSet(null, "Temperature");
        lineDataSet.setDrawCubic(true);
        lineDataSet.setDrawValues(false);
        lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        //noinspection ConstantConditions
        lineDataSet.setColor(ContextCompat.getColor(getBaseContext(), R.color.red3));
        lineDataSet.setLineWidth(2f);
        lineDataSet.setCircleSize(0f);
        return lineDataSet;
    }

    /**
     * Adds the newest reading to the line graph, or replays the stored history when the chart has
     * no Temperature set yet. The chart view is found lazily and cached until onStop clears it;
     * nothing happens when the chart or its LineData is absent.
     */
    private void addEntry() {

        if (lineChart == null) {
            lineChart = findViewById(R.id.line_graph);
        }

        if (lineChart != null) {
            if (temperatureArrayList == null) {
                temperatureArrayList = new ArrayList<>();
            }
            LineData lineData = lineChart.getData();
            if (lineData != null) {

                LineDataSet lineDataSet = (LineDataSet)
                        lineData.getDataSetByLabel("Temperature", false);

                // With no Temperature set yet, the history is replayed with x labels 0, 1, 2 and
                // so on; with three stored readings, seconds ends at 3, the label the next live
                // point gets.
                if (lineDataSet == null) {
                    lineDataSet = createSet();
                    lineData.addDataSet(lineDataSet);

                    if (temperatureArrayList.size() > 0) {
                        for (int t = 0; t < temperatureArrayList.size(); ++t) {
                            // The second Entry argument is the x index, and getEntryCount gives
                            // the next free one.
                            lineData.addEntry(new Entry(
                                    Float.valueOf(temperatureArrayList.get(t)),
                                    lineDataSet.getEntryCount()), 0);
                            lineData.addXValue(String.valueOf(t));
                            seconds = t;
                        }
                        ++seconds;
                    }
                }
                else if (bleConnected) {

                    lineData.addEntry(new Entry(Float.valueOf(temperatureString),
                            lineDataSet.getEntryCount()), 0);
                    lineData.addXValue(String.valueOf(seconds++));
                }
                lineChart.notifyDataSetChanged();
                // Showing a window of 420 x values and scrolling to the last one keeps the newest
                // readings in view.
                lineChart.setVisibleXRange(420, 420);
                lineChart.moveViewToX(lineData.getXValCount());
            }
        }
    }

    /**
     * Draws a profile row on the overlay chart as four straight ramps and moves the graph marker.
     * Bytes are read unsigned: bytes 1 to 4 are levels stored less START_TEMP, bytes 5 to 8 are
     * the point counts of the ramps, and byte 9 is the marker value. A null arrayData takes the
     * row from the profile list fragment.
     */
    public void displayProfile(byte position, byte[] arrayData) {

        byte[] data;
        if (arrayData == null) {
            Profile profile = profileListFragment.getProfile(position);
            data = profile.getRowData();
        }
        else {
            data = arrayData;
        }

        // Only the first DATA_SIZE slots are filled; the rest of the array stays zero and is not
        // read below.
        int[] values = new int[PACKET_SIZE];
        for (int v = 0; v < DATA_SIZE; ++v) {
            // Masking with 0xff reads each byte as 0 to 255, so a stored 0xC8 gives 200 rather
            // than -56.
            values[v] = data[v] & 0xff;

            // Bytes 1 to 4 get START_TEMP added back, so a stored 101 becomes 150.
            if (v > 0 && v < 5) {
                values[v] += START_TEMP;
            }
        }

        if (overlay == null) {
            overlay = findViewById(R.id.graph_overlay);
        }
        if (overlay != null) {
            LineData lineData = overlay.getData();
            if (lineData != null) {

                // The old values are cleared before the lookup, and the curve is built only when
                // no Profile set is found afterwards.
                lineData.clearValues();

                LineDataSet lineDataSet = (LineDataSet)
                        lineData.getDataSetByLabel("Profile", false);

                if (lineDataSet == null) {
                    lineDataSet = createProfileSet();
                    lineData.addDataSet(lineDataSet);

                    // Ramp 1 rises from a fixed 50 to values[1] over values[5] points: with 150
                    // and 60, each point adds 100 / 60, about 1.67. A count of 0 adds no points,
                    // so the quotient is never used.
                    float ramp1Inc = (values[1] - 50f) / values[5];
                    int t;
                    for (t = 0; t < values[5]; ++t) {

                        lineData.addEntry(new Entry(50f + t * ramp1Inc,
                                t), 0);

                        // One empty x label per point keeps the count of x values equal to the
                        // count of points.
                        lineData.addXValue("");
                    }

                    // Ramp 2 runs from values[1] to values[2] over values[6] points, with x
                    // indexes shifted past ramp 1.
                    float ramp2Inc = (values[2] - (float)values[1]) / values[6];
                    for (t = 0; t < values[6]; ++t) {

                        lineData.addEntry(new Entry(values[1] + t * ramp2Inc,
                                t + values[5]), 0);

                        lineData.addXValue("");
                    }
                    // Ramp 3 continues from values[2] to values[3], shifted past ramps 1 and 2.
                    float ramp3Inc = (values[3] - (float)values[2]) / values[7];
                    for (t = 0; t < values[7]; ++t) {

                        lineData.addEntry(new Entry(values[2] + t * ramp3Inc,
                                t + values[6] + values[5]), 0);

                        lineData.addXValue("");
                    }

                    // Ramp 4 falls from values[3] toward values[4]; the step is the drop per point
                    // and is subtracted, so from 240 to 140 over 50 points each point is 2 lower.
                    float ramp4Inc = (values[3] - (float)values[4]) / values[8];
                    for (t = 0; t < values[8]; ++t) {

                        lineData.addEntry(new Entry(values[3] - t * ramp4Inc,
                                t + values[7] + values[6] + values[5]), 0);

                        lineData.addXValue("");
                    }
                    overlay.notifyDataSetChanged();
                    // Unlike the live graph, the overlay scrolls to the start, so the profile
                    // begins at the left edge of the same 420-point window.
                    overlay.setVisibleXRange(420, 420);
                    overlay.moveViewToX(0);
                }
                // The marker takes byte 9 on every call, even when the curve was not rebuilt.
                graphFragment.setMarker((float) values[9]);
            }
        }
    }

    // Save and restore connection state, selected row and temperature
    @Override
    protected void onSaveInstanceState(@NonNull Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The static fields usually survive recreation on their own; the bundle also restores them
        // after the process has been recreated. The keys must match onRestoreInstanceState.
        bundle.putBoolean("isConnected", bleConnected);
        bundle.putByte("rowNumber", currentPosition);
        bundle.putString("tempString", temperatureString);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // onRestoreInstanceState runs after onStart, so the scan check in onStart reads the static
        // values as they stood before this restore.
        bleConnected = bundle.getBoolean("isConnected");
        currentPosition = bundle.getByte("rowNumber");
        temperatureString = bundle.getString("tempString");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // After recreation these fields are null, so each fragment is found again by the tag it
        // was given in onCreate; later code calls isAdded and isDetached on them without null
        // checks.
        if (graphFragment == null) {
            graphFragment = (GraphFragment)
                     fragmentManager.findFragmentByTag("LineGraph");
        }
        if (bleDeviceListFragment == null) {
            bleDeviceListFragment = (BleDeviceListFragment)
                    fragmentManager.findFragmentByTag("ListView");
        }
        if (temperatureFragment == null) {
            temperatureFragment = (TemperatureFragment)
                    fragmentManager.findFragmentByTag("Temperature");
        }
        if (profileListFragment == null) {
            profileListFragment = (ProfileListFragment)
                    fragmentManager.findFragmentByTag("ProfileList");
        }
        if (profileEditorFragment == null) {
            profileEditorFragment = (ProfileEditorFragment)
                    fragmentManager.findFragmentByTag("ProfileEditor");
         }
        if (overlayFragment == null) {
            overlayFragment = (OverlayFragment)
                    fragmentManager.findFragmentByTag("GraphOverlay");
        }
        if (bigTemperatureFragment == null) {
            bigTemperatureFragment = (BigTemperatureFragment)
                    fragmentManager.findFragmentByTag("BigTemp");
        }

        // Binding creates the service if needed. bound is set at once, but bleService is assigned
        // only when serviceConnection fires, so it can still be null right after this call.
        if (!bound) {
            Intent intent = new Intent(this, BleService.class);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bound = true;
        }
        // Same auto-scan rule as the toolbar tap: only while disconnected, with the device list
        // showing and Bluetooth on.
        if (!bleConnected &&
            graphFragment.isDetached() &&
            bluetoothOn) {

            progressBar.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                startScanOld();
            }
            else {
               startScanNew();
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onResume() {

        super.onResume();

        // Paired with the unregister in onPause
        if (bluetoothOn) {
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                    new IntentFilter(LOCAL_BROADCAST));
        }

        // In landscape, a connected session hides the action bar, and while the graph is showing
        // the bottom holder is removed so the graph takes the screen.
        if (landScape) {
            if (bleConnected) {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.hide();
                }
            }
            if (graphFragment.isAdded()) {
                View view = findViewById(R.id.bottom_holder);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
        }
        else { // portrait orientation

            // Portrait always shows the bottom holder again and refreshes the big temperature text
            // from the stored reading, since no broadcasts arrive while paused.
            View v = findViewById(R.id.bottom_holder);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }

            if (bigTemperatureFragment.isAdded()) {
                TextView textView = findViewById(R.id.bigTemperature);
                if (textView != null) {

                    textView.setText(temperatureString);
                    textView.append("\u00B0");
                }
                textView = findViewById(R.id.bigCelsius);
                if (textView != null) {
                   textView.setText(R.string.celsius_txt);
                }
            }
        }

        // While the oven runs, the profile list is hidden and the oven-on background is used;
        // otherwise the plain background color is restored.
        if (ovenOn) {
            if (profileListFragment.isAdded()) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.detach(profileListFragment);
                fragmentTransaction.commit();
            }
            View view = findViewById(R.id.activity);
            if (view != null) {
                view.setBackground(ContextCompat.getDrawable(getBaseContext(),
                        R.drawable.oven_on_background));
            }
        }
        else {
            View view = findViewById(R.id.activity);
            if (view != null) {
                view.setBackgroundColor(ContextCompat.getColor(getBaseContext(),
                        R.color.background));
            }
        }

        // During a run, the chosen profile curve and name are redrawn if that row has been
        // received.
        if (BleService.inCycle) {
            if (profileRowData.size() > currentPosition) {
                byte[] rowData = profileRowData.get(currentPosition);
                displayProfile(currentPosition, rowData);
                displayProfileName(rowData);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering on every pause means broadcasts sent while the activity is in the
        // background are not delivered here; onResume redraws from the static state instead.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onStop() {          // When not visible
        super.onStop();
        // Unbind from the service
        if (bound) {
            // Pairs with the bind in onStart.
            unbindService(serviceConnection);
            bound = false;
        }
         // The cached chart is dropped so addEntry looks the view up again after the activity
         // returns.
         lineChart = null;

        // Kill the process when disconnected while the graph and
        // profile list are still shown
        if (!bleConnected &&
            graphFragment.isAdded() &&
            profileListFragment.isAdded()) {

             android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public void onBackPressed() {

        // When disconnected with the graph shown and the profile list detached, Back asks for
        // confirmation first and, on yes, finishes and kills the process. Otherwise Back pops the
        // fragment back stack (the editor returns to the list) before falling back to the default
        // behavior.
        if (!bleConnected &&
             graphFragment.isAdded() &&
             profileListFragment.isDetached()) {

             AlertDialog.Builder builder = new AlertDialog.Builder(this);
             builder.setTitle("Close");
             builder.setMessage("Close current session");
             builder.setNegativeButton(android.R.string.no, null);
             builder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {

                 public void onClick(DialogInterface dialog, int which) {
                     MainActivity.super.onBackPressed();
                     android.os.Process.killProcess(android.os.Process.myPid());
                 }
             });
            builder.create().show();
        }
        else if (fragmentManager.getBackStackEntryCount() > 0) {
             fragmentManager.popBackStack();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The disconnect item is hidden while disconnected; the invalidateOptionsMenu calls
        // elsewhere rebuild the menu when the state changes.
        if (!bleConnected) {
            menu.findItem(R.id.disconnect_btn).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean selected;
        switch (item.getItemId()) {

            case R.id.disconnect_btn:
                // While the oven is on, disconnect becomes a confirmed abort: the flag is set and
                // the service is asked to abort, and abortSessionEnd runs only on the next write
                // confirmation broadcast. With the oven off, it disconnects at once, updates the
                // icon, hides the big temperature and rebuilds the menu.
                if (bleConnected) {
                    if (ovenOn) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Abort");
                        builder.setMessage("Warning: Session in progress");
                        builder.setNegativeButton(android.R.string.no, null);
                        builder.setPositiveButton(R.string.abort_txt,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                abortSession = true;
                                bleService.abortSession();
                            }
                        });
                        builder.create().show();
                    }
                    else {
                        bleConnected = false;
                        bleService.disconnect();
                        if (toolbar != null) {
                            toolbar.setNavigationIcon(R.drawable.ic_bluetooth_disconnect);
                        }
                        if (bigTemperatureFragment.isAdded()) {
                            FragmentTransaction fragmentTransaction =
                                    getFragmentManager().beginTransaction();
                            fragmentTransaction.detach(bigTemperatureFragment);
                            fragmentTransaction.commit();
                        }
                        invalidateOptionsMenu();
                    }
                }
                selected = true;
                break;

            case R.id.about_btn:

                LayoutInflater inflater = getLayoutInflater();
                //noinspection ConstantConditions
                View layout = inflater.inflate(R.layout.about_toast,
                findViewById(R.id.custom_toast_layout));
                Toast toast = new Toast(getBaseContext());
                toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(layout);
                toast.show();
                selected = true;
                break;

            default:
                // Other items get the default handling.
                selected = super.onOptionsItemSelected(item);
        }
        return selected;
    }

    // old scan method
    private void startScanOld() {

        // The stop is posted before the scan starts and runs after DELAY milliseconds whether or
        // not the named device was found.
        uiHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                bluetoothAdapter.stopLeScan(leScanCallback);
                progressBar.setVisibility(View.INVISIBLE);
            }
        }, DELAY);
        // Start scanning for devices
        bluetoothAdapter.startLeScan(leScanCallback);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void startScanNew() {

        // Same timing as startScanOld, but for the Lollipop scanner, which reports through
        // scanCallback; newScanner and scanCallback come from onCreate.
        uiHandler.postDelayed(new Runnable() {

             @Override
             public void run() { // scan 3.5 seconds
                 newScanner.stopScan(scanCallback);
                 progressBar.setVisibility(View.INVISIBLE);
             }
         }, DELAY);
         // Start scanning for devices
         newScanner.startScan(scanFilters, scanSettings, scanCallback);
    }

    /**
     * Completes an abort once the oven has confirmed the write: clears the oven flag, restores the
     * background, menu and icon, hides the big temperature and disconnects. bleConnected is
     * cleared after the service disconnect is requested.
     */
    private void abortSessionEnd() {

        ovenOn = false;
        View view = findViewById(R.id.activity);
        if (view != null) {
           view.setBackgroundColor(ContextCompat.getColor(getBaseContext(),
                   R.color.background));
        }
        invalidateOptionsMenu();

        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_bluetooth_disconnect);
        }
        if (bigTemperatureFragment.isAdded()) {
            FragmentTransaction fragmentTransaction =
                    getFragmentManager().beginTransaction();
            fragmentTransaction.detach(bigTemperatureFragment);
            fragmentTransaction.commit();
        }
        bleService.disconnect();
        bleConnected = false;
    }

    @Override
    public void onDeviceItemSelect(BluetoothDevice device) {

        // Rows for other devices are ignored; the result of the connection arrives later as an
        // isConnected broadcast.
        if (DEVICE_NAME.equals(device.getName())) {
            bleService.connect(device);
        }
    }

    /**
     * Swaps the device list for the connected views in a single transaction, so the two groups
     * never show together. In landscape it also hides the action bar and the bottom holder, as
     * onResume does.
     */
    private void loadFragmentsOnConnect() {
        // Attach fragments
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.attach(overlayFragment);
        fragmentTransaction.attach(temperatureFragment);
        fragmentTransaction.attach(graphFragment);
        fragmentTransaction.attach(profileListFragment);
        fragmentTransaction.detach(bleDeviceListFragment);
        fragmentTransaction.commit();

        if (landScape) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
                //noinspection ConstantConditions
                View view = findViewById(R.id.bottom_holder);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                //noinspection ConstantConditions
                view = findViewById(R.id.activity);
                if (view != null) {
                    view.invalidate();
                }
            }
        }
    }

    // Selects a profile row; selecting the current row opens the editor
    public void onProfileItemSelect(byte position) {

        // A tap on a different row only moves the selection: the new row is redrawn as EDIT and
        // the old one as VIEW. A tap on the row already selected opens the editor in place of the
        // list, with a back stack entry so that Back returns to the list. Because currentPosition
        // starts at 0, the first tap on row 0 opens the editor.
        byte previousPosition = currentPosition;
        currentPosition = position;
        if (currentPosition != previousPosition) {
            Profile profile = profileListFragment.getProfile(position);
            if (profile != null) {
                profile.setProfileListAction(EDIT);
                profileListFragment.setProfile(position, profile, true);
            }
            profile = profileListFragment.getProfile(previousPosition);
            if (profile != null) {
                profile.setProfileListAction(VIEW);
                profileListFragment.setProfile(previousPosition, profile, true);
            }
        }
        else {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.attach(profileEditorFragment);
            transaction.detach(profileListFragment);
            transaction.addToBackStack("GetBackProfileList");
            transaction.commit();
            // profileRowData must already hold the selected row here, or get throws.
            displayProfileName(profileRowData.get(currentPosition));
        }
    }

    // Single tap shows a hint, double tap runs or saves the profile
    public void onChartTapped(int numTaps) {

        // A single tap only shows a hint about the double tap, and only when connected, idle and
        // with all five rows loaded; which hint appears depends on whether the list or the editor
        // is showing.
        if (numTaps == 1 && bleConnected && !ovenOn &&
            profileRowData.size() == 5) {

            if (profileListFragment.isAdded()) {

                LayoutInflater inflater = getLayoutInflater();
                //noinspection ConstantConditions
                View layout = inflater.inflate(R.layout.double_tap_run_toast,
                findViewById(R.id.custom_toast_layout));
                final Toast toast = new Toast(getBaseContext());
                toast.setGravity(Gravity.TOP, 0, 300);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(layout);
                toast.show();
                // The hint toast is cancelled after 800 ms, sooner than its short duration.
                uiHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                       toast.cancel();
                    }
                }, 800);
            }
            else if (profileEditorFragment.isAdded()) {
                LayoutInflater inflater = getLayoutInflater();
                //noinspection ConstantConditions
                View layout = inflater.inflate(R.layout.double_tap_save_toast,
                findViewById(R.id.custom_toast_layout));
                final Toast toast = new Toast(getBaseContext());
                toast.setGravity(Gravity.TOP, 0, 300);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(layout);
                toast.show();
                uiHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        toast.cancel();
                    }
                }, 800);
            }
        }
        else if (numTaps == 2 && bleConnected && !ovenOn) {

            if (profileListFragment.isAdded() &&

                Float.valueOf(temperatureString) < 40 &&
                profileRowData.size() == 5) {

                runProfile();
            }
            else if (profileEditorFragment.isAdded() &&
                     profileRowData.size() == 5) {

                if (profileListFragment.getSize() == 5) {
                    saveProfile();
                }
            }
        }
    }

    /**
     * Sends the run command. Byte 0 holds the row in the upper four bits and 4 in the lower four,
     * so row 2 gives 0x24, and bytes 1 to 19 are random values from 1 to 255. The profile views
     * are swapped for the big temperature, and BleService.inCycle is set, only when the write
     * returns true.
     */
    private void runProfile() {

        byte[] data = new byte[PACKET_SIZE];
        data[0] = currentPosition;
        data[0] <<= 4;
        data[0] |= 4;

        Random rand = new Random();
        for (int i = 1; i < PACKET_SIZE; ++i) {
           data[i] = (byte) (rand.nextInt(255) + 1);
        }
        boolean status = bleService.writeOvenCharacteristic(data);
        data[0] = currentPosition;
        if (status) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.detach(profileListFragment);
            transaction.detach(profileEditorFragment);
            transaction.attach(bigTemperatureFragment);
            transaction.commit();
            BleService.inCycle = true;
        }
    }

    /**
     * Saving a row takes two packets. This first one keeps the row's even-indexed data bytes and
     * replaces the odd ones with random filler.
     */
    private void saveProfile() {
        // Save profile sending the first packet
        byte[] data = Arrays.copyOf(profileRowData.get(currentPosition), PACKET_SIZE);
        // For row 3, byte 0 becomes 0x30, then 0xB0 with the top bit set, and clearing the low
        // bits and setting bit 0 gives 0xB1; compound assignments narrow the result back to a
        // byte.
        data[0] <<= 4;                  // row index in the upper bits
        data[0] |= 0x80;
        data[0] &= 0xf0;                // clear bits 0 - 3
        data[0] |= 1;
        // fill odd bytes with random filler
        Random rand = new Random();
        // nextInt(255) + 1 gives values from 1 to 255, so filler bytes are never zero.
        for (int i = 1; i < PACKET_SIZE; i += 2) {
            data[i] = (byte) (rand.nextInt(255) + 1);
        }
        // The second packet is sent from the write confirmation broadcast
        saveProfile = bleService.writeOvenCharacteristic(data);
    }

    /**
     * Second save packet, sent from the write confirmation that follows the first. Byte 0 has the
     * row in the upper bits and 1 in the lower, without the 0x80 bit (row 3 gives 0x31). This time
     * the odd bytes carry data and the even ones are random. The saved toast appears only when
     * this write returns true.
     */
    private void saveProfile2() {

        byte[] data = Arrays.copyOf(profileRowData.get(currentPosition), PACKET_SIZE);
        data[0] <<= 4;                  // row index in the upper bits
        data[0] &= 0xf0;                // clear bits 0 - 3
        data[0] |= 1;
        // fill even bytes with random filler
        Random rand = new Random();
        for (int i = 2; i < PACKET_SIZE; i += 2) {

            data[i] = (byte) (rand.nextInt(255) + 1);
        }
        boolean status = bleService.writeOvenCharacteristic(data);
        // toast of the save status
        LayoutInflater inflater = getLayoutInflater();
        //noinspection ConstantConditions
        View layout = inflater.inflate(R.layout.saved_toast,
        findViewById(R.id.custom_toast_layout));
        final Toast toast = new Toast(getBaseContext());
        toast.setGravity(Gravity.TOP, 0, 300);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        // reset flag when the second packet was written
        if (status) {

            // Clearing the flag stops later confirmations from sending another packet, and the
            // list row is replaced by a fresh copy of the stored row marked EDIT. If the write
            // failed, saveProfile stays true and the next write confirmation tries this packet
            // again.
            saveProfile = false;
            Profile profile = new Profile(EDIT);
            profile.setData(Arrays.copyOf(profileRowData.get(currentPosition), PACKET_SIZE));
            profileListFragment.setProfile(currentPosition, profile, false);
            toast.show();
            uiHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    toast.cancel();
                }
            }, 800);
        }
    }

    /**
     * Shows the name stored after the first DATA_SIZE bytes, turning each byte into one char, so a
     * 20-byte row gives bytes 10 to 19; zero bytes left by setName are appended as well.
     */
    public void displayProfileName(byte[] rowData) {

        StringBuilder sb = new StringBuilder();
        for (int n = DATA_SIZE; n < rowData.length; ++n) {
            sb.append((char) rowData[n]);
        }
        //noinspection ConstantConditions
        TextView textView = findViewById(R.id.profile_text);
        if (textView != null) {
            textView.setText(sb);
        }
    }

    /**
     * Writes a new name into the selected row in place. Bytes from DATA_SIZE hold the name, and
     * the rest up to PACKET_SIZE is zeroed, so a 4-byte name fills bytes 10 to 13 and clears bytes
     * 14 to 19. The name must fit in the row after DATA_SIZE, or arraycopy throws.
     */
    public void setName(byte[] newNameData) {

        byte[] profileData = profileRowData.get(currentPosition);
        System.arraycopy(newNameData, 0, profileData, DATA_SIZE, newNameData.length);
        // set stores the same array object, so the zeroing below also reaches the stored row.
        profileRowData.set(currentPosition, profileData);

        for (int i = newNameData.length + DATA_SIZE; i < PACKET_SIZE; ++i) {
            profileData[i] = 0;  // clear previous name values
        }
        displayProfileName(profileData);
    }

    /**
     * Applies an edited row from the editor. Byte 0 picks the stored row to replace, then the
     * selected row is redrawn and the marker moves to byte 9 read unsigned. Nothing happens unless
     * the editor is showing and data is non-null, and the index must already exist because set
     * does not grow the list.
     */
    public void updateProfile(byte[] data) {

        if (profileEditorFragment.isAdded()) {
            if (data != null) {
                profileRowData.set(data[0], data);  // first byte is the row index
                displayProfile(currentPosition,
                        profileRowData.get(currentPosition));

                graphFragment.setMarker((float) (data[9] & 0xff));
            }
        }
    }

    /**
     * Returns the stored array for the selected row rather than a copy, or null while that row has
     * not arrived.
     */
    public byte[] getProfileRowData() {

        return profileRowData.size() > currentPosition ?
                profileRowData.get(currentPosition) : null;
    }

    // Callbacks
    // Receives the updates broadcast by the BLE service
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        // Each intent is handled by the first matching extra, in the order below, so an intent
        // carrying temperature never reaches the later branches.
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.hasExtra("temperature")) {

                // Any temperature reading counts as a sign of a live connection.
                if (!bleConnected) {
                   bleConnected = true;
                }
                temperatureString = intent.getStringExtra("temperature");

                TextView tempView = findViewById(R.id.temperatureView);
                if (tempView != null) {
                    tempView.setText(temperatureString);
                    tempView.append("\u00B0");
                    tempView.append("C");
                }
                if (bigTemperatureFragment.isAdded()) {

                    tempView = findViewById(R.id.bigTemperature);
                    if (tempView != null) {

                        tempView.setText(temperatureString);
                        tempView.append("\u00B0");
                    }
                    tempView = findViewById(R.id.bigCelsius);
                    if (tempView != null) {
                        tempView.setText(R.string.celsius_txt);
                    }
                }
                // The reading is graphed only above START_TEMP and only while both profile
                // fragments are detached.
                if (Float.valueOf(temperatureString) > START_TEMP &&
                    profileListFragment.isDetached() &&
                    profileEditorFragment.isDetached()) {

                    addEntry();
                }
            }
            else if (intent.hasExtra("row_data")) {

                // Byte 0 of the row is its index. A row is added only when the list is not yet
                // that long, so rows already stored are not replaced here (updateProfile does
                // that); row 2 arriving while two rows are stored is appended at index 2.
                byte[] rowData = intent.getByteArrayExtra("row_data");
                if (profileRowData.size() <= rowData[0]) {
                    profileRowData.add(rowData[0], rowData);
                }
                // In landscape, only the curve and name of the selected row are drawn, and the
                // list is not updated.
                if (landScape) {
                    if (profileListFragment.isAdded()) {
                        if (rowData[0] == currentPosition) {
                            displayProfile(currentPosition, rowData);
                            displayProfileName(rowData);
                            // Don't update list view in landscape orientation
                        }
                    }
                    else {
                        if (rowData[0] == currentPosition) {
                            displayProfile(currentPosition, profileRowData.get(currentPosition));
                            displayProfileName(profileRowData.get(currentPosition));
                        }
                    }
                }
                else {
                    // In portrait, every row goes to the list, as EDIT for the selected row and
                    // VIEW otherwise, and setView passes whether the list is attached; with the
                    // list hidden, the selected row is drawn on the chart instead.
                    boolean setView = false;
                    if (profileListFragment.isAdded()) {
                        setView = true;
                    }
                    else {
                        if (profileRowData.size() > currentPosition) {
                            if (rowData[0] == currentPosition) {
                                displayProfile(currentPosition,
                                        profileRowData.get(currentPosition));
                                displayProfileName(profileRowData.get(currentPosition));
                            }
                        }
                    }
                    if (rowData[0] == currentPosition) {
                        Profile profile = new Profile(EDIT);
                        // Each Profile gets its own copy, so later in-place edits to
                        // profileRowData do not change the list entries.
                        profile.setData(Arrays.copyOf(rowData, rowData.length));
                        profileListFragment.addProfile(rowData[0], profile, setView);
                    }
                    else {
                        Profile profile = new Profile(VIEW);
                        profile.setData(Arrays.copyOf(rowData, rowData.length));
                        profileListFragment.addProfile(rowData[0], profile, setView);
                    }
                }
            }
            else if (intent.hasExtra("string_array")) {

                // The new history replaces the stored one; addEntry replays it only when both
                // profile fragments are detached and the chart has no Temperature set yet.
                temperatureArrayList = intent.getStringArrayListExtra("string_array");
                if (profileEditorFragment.isDetached() &&
                    profileListFragment.isDetached()) {
                    addEntry();
                }
            }
            else if (intent.hasExtra("isConnected")) {

                // The extra is the text true or false. The menu and icon follow it, and the
                // connected views replace the device list only if the list is still showing.
                bleConnected = intent.getStringExtra("isConnected").equals("true");
                invalidateOptionsMenu(); // refreshes the disconnect item
                if (toolbar != null) {
                    if (bleConnected) {
                        toolbar.setNavigationIcon(R.drawable.ic_bluetooth_connect);
                    }
                    else {
                        toolbar.setNavigationIcon(R.drawable.ic_bluetooth_disconnect);
                    }
                }
                if (bleConnected && bleDeviceListFragment.isAdded()) {
                    loadFragmentsOnConnect();
                }
            }
            else if (intent.hasExtra("isBound")) {
                // Mirrors the binding state reported by the service into bound.
                bound = intent.getStringExtra("isBound").equals("true");
            }
            else if (intent.hasExtra("thermocouple")) {

                // The first thermocouple message always shows the warning. After that,
                // totalSeconds holds the wall-clock second of the latest message, and only
                // messages arriving in a second that is a multiple of 5 show the warning again.
                if (totalSeconds == 0) {

                     LayoutInflater inflater = getLayoutInflater();
                     View layout = inflater.inflate(R.layout.thermocouple_toast,
                             findViewById(R.id.custom_toast_layout));
                     Toast toast = new Toast(getBaseContext());
                     toast.setGravity(Gravity.TOP, 0, 200);
                     toast.setDuration(Toast.LENGTH_SHORT);
                     toast.setView(layout);
                     toast.show();
                }
                totalSeconds = (int)(System.currentTimeMillis() / 1000);
                if (totalSeconds % 5 == 0) {

                    LayoutInflater inflater = getLayoutInflater();
                    View layout = inflater.inflate(R.layout.thermocouple_toast,
                            findViewById(R.id.custom_toast_layout));
                    Toast toast = new Toast(getBaseContext());
                    toast.setGravity(Gravity.TOP, 0, 200);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setView(layout);
                    toast.show();
                }
            }
            else if (intent.hasExtra("oven_on")) {

                // A value of 1 switches the oven state on and 2 switches it off, each only when
                // the state changes; because the default is 2, an extra that cannot be read as a
                // byte counts as off. The activity's flag and the BleService copy are kept equal.
                if (intent.getByteExtra("oven_on", (byte) 2) == 1 && !ovenOn) {

                    ovenOn = true;
                    BleService.ovenOn = true;

                    View view = findViewById(R.id.activity);
                    if (view != null) {
                        view.setBackground(ContextCompat.getDrawable(
                                getBaseContext(), R.drawable.oven_on_background));
                    }
                }
                else if (intent.getByteExtra("oven_on", (byte) 2) == 2 && ovenOn) {

                    ovenOn = false;
                    BleService.ovenOn = false;

                    View view = findViewById(R.id.activity);
                    if (view != null) {
                        view.setBackgroundColor(ContextCompat.getColor(
                                getBaseContext(), R.color.background));
                     }
                }
            }
            else if (intent.hasExtra("battery_low")) {

                // The first low-battery message starts the warning. The runnable shows it again
                // every 6 seconds while more messages arrive, and sets batteryIsGood back once
                // none came since its last run or the activity is gone.
                batteryLowSeen = true;
                if (batteryIsGood) {

                    batteryIsGood = false;

                    // With messages at 0 s and 3 s: the run at 0 s shows the toast and clears the
                    // flag, the run at 6 s sees the 3 s message and shows it again, and the run at
                    // 12 s finds nothing new and sets batteryIsGood, so the next message starts
                    // over.
                    Runnable runnable = new Runnable() {

                        @Override
                        public void run() {

                            if (!batteryLowSeen || isDestroyed()) {
                                batteryIsGood = true;
                                return;
                            }
                            batteryLowSeen = false;
                            LayoutInflater inflater = getLayoutInflater();
                            //noinspection ConstantConditions
                            View layout = inflater.inflate(R.layout.battery_low_toast,
                                    findViewById(R.id.custom_toast_layout));
                            Toast toast = new Toast(getBaseContext());
                            toast.setGravity(Gravity.TOP, 0, 400);
                            toast.setDuration(Toast.LENGTH_SHORT);
                            toast.setView(layout);
                            toast.show();
                            uiHandler.postDelayed(this, 6000);
                        }
                    };
                    // A delay of 0 runs the first warning on a later turn of the main loop instead
                    // of inside onReceive.
                    uiHandler.postDelayed(runnable, 0);
                }
            }
            else if (intent.hasExtra("characteristic")) {

                // A value of 'c' marks a completed write. It advances a pending save to its second
                // packet, or otherwise completes a confirmed abort; any other value is ignored.
                if (intent.getCharExtra("characteristic", 'z') == 'c') {

                    if (saveProfile) {
                        // second packet
                        saveProfile2();
                    }
                    else if (abortSession) {

                        abortSession = false;
                        abortSessionEnd();
                    }
                }
            }
        }
    };

    // For connecting and disconnecting to ble service
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Cast the IBinder and get the BleService instance
            BleService.LocalBinder binder = (BleService.LocalBinder) service;
            // The service runs in this process, so the binder is its LocalBinder and hands over
            // the BleService object directly; every bleService call in this class depends on this
            // having run.
            bleService = binder.getService();
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only bound is cleared here; bleService keeps its old reference.
            bound = false;
        }
    };

    // For device scanning
    private final BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,
                             final byte[] scanRecord) {

            // The callback may run off the main thread, so the view and fragment work is posted to
            // the UI thread. As with scanCallback, every device goes to the list, and the named
            // one also stops the scan.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (DEVICE_NAME.equals(device.getName())) {

                        bluetoothAdapter.stopLeScan(leScanCallback);
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                    bleDeviceListFragment.addDeviceFromMain(device);
                }
            });
        }
    };

    /**
     * A static handler holding only a weak reference, so queued messages do not keep the activity
     * alive; messages are passed on only while the activity still exists. Runnables posted through
     * it run directly and do not pass through handleMessage.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<MainActivity> mainActivityWeakReference;

        MyHandler(MainActivity activity) {
            mainActivityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {

            MainActivity activity = mainActivityWeakReference.get();
            if (activity != null) {
                super.handleMessage(message);
            }
        }
    }
}
