package com.galtalin.reflowoven;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: Robolectric stands in for the phone. It sets the phone's state, puts the oven
 * stand-in in range, launches MainActivity (which binds the app's real BleService), then reads
 * commands from standard input, one a line, and prints the screen after each. Tests drive the
 * same phone through {@link #start} and {@link #command}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

    private final Application application = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter;
    private final List<BluetoothDevice> inRange = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private int toastsSeen;
    Oven oven;

    public static void main(String[] args) {
        System.setProperty("phone.start", String.join(" ", args));
        Result result = JUnitCore.runClasses(Phone.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The session of the start: commands from standard input until quit or its end. */
    @Test
    public void session() throws IOException {
        Phone phone = start(System.getProperty("phone.start", ""));
        System.out.println(phone.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; !phone.closed() && (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            if (line.trim().isEmpty())
                continue;
            System.out.println("> " + line.trim());
            try {
                System.out.println(phone.command(line.trim()));
            } catch (IllegalArgumentException e) {
                System.out.println(e.getMessage());
            }
        }
    }

    public Phone() {
        adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * A new process of the app: Bluetooth on, location on and its permission granted, unless the
     * start words bluetooth-off, location-off or ask-permission say otherwise; the oven in range.
     */
    static Phone start(String words) {
        newProcess();
        Phone phone = new Phone();
        shadowOf(phone.adapter).setEnabled(!words.contains("bluetooth-off"));
        Settings.Secure.putInt(phone.application.getContentResolver(), Settings.Secure.LOCATION_MODE,
                words.contains("location-off") ? Settings.Secure.LOCATION_MODE_OFF
                        : Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        if (words.contains("ask-permission"))
            shadowOf(phone.application).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        else
            shadowOf(phone.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        phone.oven = new Oven(phone.adapter);
        phone.inRange.add(phone.oven.device);
        phone.controller = Robolectric.buildActivity(MainActivity.class).setup();
        phone.settle(100);
        return phone;
    }

    /**
     * A process starts with the classes' first values; Robolectric keeps one class loader for all
     * tests, so the app's static fields are set back here.
     */
    private static void newProcess() {
        set(MainActivity.class, "bleConnected", false);
        set(MainActivity.class, "temperatureArrayList", null);
        set(MainActivity.class, "temperatureString", "0.0");
        set(MainActivity.class, "currentPosition", (byte) 0);
        set(MainActivity.class, "ovenOn", false);
        set(MainActivity.class, "batteryIsGood", true);
        set(MainActivity.class, "saveProfile", false);
        set(MainActivity.class, "abortSession", false);
        ((List<?>) get(MainActivity.class, "profileRowData")).clear();
        set(BleService.class, "bleConnected", false);
        set(BleService.class, "authentic", false);
        set(BleService.class, "tempArrayList", null);
        set(BleService.class, "bluetoothGatt", null);
        BleService.ovenOn = false;
        BleService.inCycle = false;
        set(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
    }

    private static Object get(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    MainActivity activity() {
        return controller.get();
    }

    /** The app is gone: its activity finished or its process was killed. */
    boolean closed() {
        return activity().isFinishing() || ShadowProcess.wasKilled(android.os.Process.myPid());
    }

    /** Carries out one command as the phone and its user would, then returns the screen. */
    String command(String line) {
        String[] words = line.split("\\s+", 3);
        MainActivity activity = activity();
        switch (words[0]) {
            case "click":
                view(words[1]).performClick();
                break;
            case "item":
                ListView list = activity.findViewById(android.R.id.list);
                if (list == null || !list.isShown())
                    throw new IllegalArgumentException("not on the screen: the device list");
                int position = Integer.parseInt(words[1]);
                list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                        list.getItemIdAtPosition(position));
                break;
            case "tap":
                touch(1);
                break;
            case "doubletap":
                touch(2);
                break;
            case "menu":
                toolbar().getMenu().performIdentifierAction(id(words[1]), 0);
                break;
            case "dialog":
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                if (dialog == null || !dialog.isShowing())
                    throw new IllegalArgumentException("no dialog is open");
                dialog.getButton(words[1].equals("no") ? DialogInterface.BUTTON_NEGATIVE
                        : DialogInterface.BUTTON_POSITIVE).performClick();
                break;
            case "allow":
            case "deny":
                if (shadowOf(activity).getLastRequestedPermission() == null)
                    throw new IllegalArgumentException("no permission request is open");
                boolean allow = words[0].equals("allow");
                if (allow)
                    shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
                activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
                break;
            case "pick":
                NumberPicker picker = (NumberPicker) view(words[1]);
                int old = picker.getValue();
                picker.setValue(Integer.parseInt(words[2]));
                if (picker.getValue() != old)
                    shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, picker.getValue());
                break;
            case "type":
                EditText editText = (EditText) view(words[1]);
                editText.setText(words.length > 2 ? words[2] : "");
                editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "rotate":
                boolean landscape = application.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE;
                RuntimeEnvironment.setQualifiers(landscape ? "+port" : "+land");
                controller.configurationChange(application.getResources().getConfiguration()).visible();
                break;
            case "wait":
                settle((long) (Double.parseDouble(words[1]) * 1000));
                return screen();
            case "nearby":
                BluetoothDevice device = adapter.getRemoteDevice(String.format("00:11:22:33:44:%02X", 0x56 + inRange.size()));
                shadowOf(device).setName(line.substring("nearby".length()).trim());
                inRange.add(0, device);
                break;
            case "oven":
                oven.temperature = Float.parseFloat(words[1]);
                oven.batteryLow = words.length > 2 && words[2].equals("battery-low");
                break;
            case "shot":
                shot(words[1]);
                break;
            default:
                return "unknown command: " + line;
        }
        settle(100);
        return screen();
    }

    private int id(String name) {
        int id = application.getResources().getIdentifier(name, "id", application.getPackageName());
        if (id == 0)
            throw new IllegalArgumentException("no view id " + name);
        return id;
    }

    private View view(String name) {
        View view = activity().findViewById(id(name));
        if (view == null)
            throw new IllegalArgumentException("not on the screen: " + name);
        return view;
    }

    private Toolbar toolbar() {
        return activity().findViewById(R.id.tool_bar);
    }

    /** One or two taps of a finger on the live graph, 150 ms apart, then 300 ms of looking. */
    private void touch(int taps) {
        LineChart chart = (LineChart) view("line_graph");
        float x = chart.getWidth() / 2f, y = chart.getHeight() / 2f;
        for (int t = 0; t < taps; t++) {
            long down = SystemClock.uptimeMillis();
            chart.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            settle(50);
            chart.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
            settle(100);
        }
        settle(200);
    }

    /**
     * Lets the given time pass on the main looper, with the advertising of the devices in range
     * heard by each scan that runs meanwhile, then finishes an activity that called finish() as the system does.
     */
    void settle(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        // From Android 6 on, scans find devices only with the location permission and location on
        boolean heard = application.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED && Settings.Secure.getInt(application.getContentResolver(),
                Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
        do {
            for (BluetoothDevice device : heard ? inRange : new ArrayList<BluetoothDevice>()) {
                if (adapter.getBluetoothLeScanner() != null)
                    for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()))
                        callback.onScanResult(1, new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos()));
                for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
                    callback.onLeScan(device, -50, new byte[0]);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, Math.max(0, end - SystemClock.uptimeMillis()))));
        } while (SystemClock.uptimeMillis() < end);
        if (activity().isFinishing() && !activity().isDestroyed())
            controller.pause().stop().destroy();
    }

    /** The screen as text: its texts, dialog, newest toast, toolbar icon, background, menu and charts. */
    String screen() {
        StringBuilder screen = new StringBuilder();
        MainActivity activity = activity();
        if (ShadowProcess.wasKilled(android.os.Process.myPid()))
            screen.append("the app's process ended\n");
        else if (activity.isFinishing())
            screen.append("the app closed\n");
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(activity.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE ? 1080 : 1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        screen.append("texts:");
        texts(root, screen);
        screen.append('\n');
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing())
            screen.append("dialog: ").append(shadowOf(dialog).getTitle()).append(": ")
                    .append(shadowOf(dialog).getMessage()).append('\n');
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            StringBuilder toast = new StringBuilder();
            texts(ShadowToast.getLatestToast().getView(), toast);
            screen.append("toast:").append(toast).append('\n');
        }
        screen.append("progress bar: ").append(activity.findViewById(R.id.progressBar).isShown()
                ? "shown" : "hidden").append('\n');
        Toolbar toolbar = toolbar();
        screen.append("toolbar: ").append(activity.getSupportActionBar() != null
                && activity.getSupportActionBar().isShowing() ? "shown" : "hidden")
                .append(", icon ").append(resource(toolbar.getNavigationIcon())).append('\n');
        Drawable background = activity.findViewById(R.id.activity).getBackground();
        screen.append("background: ").append(background instanceof ColorDrawable
                ? String.format("#%08X", ((ColorDrawable) background).getColor()) : resource(background)).append('\n');
        screen.append("menu:");
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible())
                screen.append(' ').append(item.getTitle());
        }
        screen.append('\n');
        for (String chart : new String[]{"graph_overlay", "line_graph"})
            chart((LineChart) activity.findViewById(id(chart)), chart, screen);
        return screen.toString();
    }

    private static void chart(LineChart chart, String name, StringBuilder screen) {
        if (chart == null || !chart.isShown())
            return;
        screen.append(name).append(':');
        for (LineDataSet set : chart.getData().getDataSets())
            screen.append(' ').append(set.getLabel()).append(' ').append(set.getEntryCount()).append(" points");
        if (!chart.getAxisLeft().getLimitLines().isEmpty())
            screen.append(", marker ").append(chart.getAxisLeft().getLimitLines().get(0).getLimit());
        screen.append('\n');
    }

    private String resource(Drawable drawable) {
        int id = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
        return id == 0 ? "none" : application.getResources().getResourceEntryName(id);
    }

    private static void texts(View view, StringBuilder out) {
        if (view == null || view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().replace("\u0000", "").trim();
            if (!text.isEmpty())
                out.append(" [").append(text).append(']');
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** The screen as a PNG picture. */
    private void shot(String file) {
        View root = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
