/*
 * Starts the app through Phone.start in a named mode (none, Bluetooth off, location off, or
 * permission still to ask) and checks the start screen, the scan and the connection through the
 * screen text and the frames the phone's oven records. Settings on the oven make its service
 * discovery slow or its challenge replies wrong.
 */
package com.galtalin.reflowoven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Start, scan and connect, through the start's phone and the oven stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheDeviceListWithTheDisconnectedIcon() {
        Phone phone = Phone.start("");
        String screen = phone.screen();
        assertTrue(screen, screen.contains("texts: [Reflow Oven] [R.O.C] [00:11:22:33:44:55]\n"));
        // Straight after start the oven is listed and the progress bar is already hidden.
        assertTrue(screen, screen.contains("progress bar: hidden\ntoolbar: shown, icon ic_bluetooth_disconnect\n"));
        assertTrue(screen, screen.contains("menu: About\n"));
        assertFalse(phone.closed());
    }

    @Test
    public void bluetoothOffShowsItsToastAndCloses() {
        Phone phone = Phone.start("bluetooth-off");
        assertTrue(phone.screen().contains("toast: [Bluetooth is off: turn it on and start again]"));
        // With Bluetooth off the app closes instead of scanning.
        assertTrue(phone.closed());
    }

    @Test
    public void locationOffShowsItsToastAndFindsNothing() {
        Phone phone = Phone.start("location-off");
        String screen = phone.screen();
        assertTrue(screen, screen.contains("toast: [Location is off: turn it on to find the oven]"));
        // With location off the app stays open but the list stays empty.
        assertTrue(screen, screen.contains("texts: [Reflow Oven]\n"));
        assertFalse(phone.closed());
    }

    @Test
    public void missingPermissionIsExplainedThenRequested() {
        Phone phone = Phone.start("ask-permission");
        assertTrue(phone.screen().contains("dialog: Permission: Location permission required for scan results"));
        phone.command("dialog ok");
        // Dismissing the explanation makes the permission request with request code 13; allowing
        // lists the oven, denying closes the app.
        assertEquals(13, shadowOf(phone.activity()).getLastRequestedPermission().requestCode);
        assertTrue(phone.screen().contains("texts: [Reflow Oven]\n"));
        assertTrue(phone.command("allow").contains("[R.O.C]"));
        assertFalse(phone.closed());

        phone = Phone.start("ask-permission");
        phone.command("dialog ok");
        assertTrue(phone.command("deny").contains("the app closed"));
    }

    @Test
    public void scanListsEachDeviceOnceAndStopsAfterThreeAndAHalfSeconds() {
        Phone phone = Phone.start("");
        phone.command("nearby Thermometer");
        String screen = phone.command("click tool_bar");
        // Rescanning from the toolbar keeps one row per device, so the oven already listed is not
        // repeated.
        assertTrue(screen, screen.contains("texts: [Reflow Oven] [R.O.C] [00:11:22:33:44:55] [Thermometer] [00:11:22:33:44:57]\n"));
        assertTrue(screen, screen.contains("progress bar: hidden"));

        phone = Phone.start("location-off");
        assertTrue(phone.screen().contains("progress bar: shown"));
        // With nothing found the progress bar stays 3.5 s: still shown at 3.3 s, gone by 3.5 s,
        // and a toolbar tap starts it again.
        assertTrue(phone.command("wait 3.3").contains("progress bar: shown"));
        assertTrue(phone.command("wait 0.2").contains("progress bar: hidden"));
        assertTrue(phone.command("click tool_bar").contains("progress bar: shown"));
    }

    @Test
    public void tappingTheOvenConnectsAndLoadsItsFiveRows() {
        Phone phone = Phone.start("");
        phone.command("nearby Thermometer");
        phone.command("click tool_bar");
        assertTrue(phone.command("item 1").contains("icon ic_bluetooth_disconnect"));
        // Tapping a device other than the oven connects nothing and writes no frame.
        assertTrue(phone.oven.frames.isEmpty());

        phone.oven.slowDiscoveries = 1;                        // the first round misses a service
        String screen = phone.command("item 0");
        assertTrue(screen, screen.contains("[Lead 63/37] [Edit] [Lead-free] [View] [Low temp] [View] [Bake] [View] [Custom] [View]"));
        assertTrue(screen, screen.contains("icon ic_bluetooth_connect"));
        assertTrue(screen, screen.contains("menu: Disconnect About"));
        List<Integer> types = new ArrayList<>();
        for (byte[] frame : phone.oven.frames)
            types.add(frame[0] & 0x0f);
        // Even after a slow discovery round, connecting writes four frames with low bits 5, 6, 3
        // and 8, in that order, and the five rows are loaded.
        assertEquals(List.of(5, 6, 3, 8), types);
        assertTrue(phone.command("wait 1").contains("[25.0°C]"));
    }

    @Test
    public void aWrongChallengeReplyEndsTheSession() {
        Phone phone = Phone.start("");
        phone.oven.wrongAnswers = true;
        String screen = phone.command("item 0");
        assertTrue(screen, screen.contains("the app's process ended"));
        // A wrong reply to the first frame ends the process before any second frame is written.
        assertEquals(1, phone.oven.frames.size());
    }
}
