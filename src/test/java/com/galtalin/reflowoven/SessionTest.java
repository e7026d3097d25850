/*
 * Drives a connected session through the Phone helper and checks the screen text, the toasts and
 * dialogs, and the frames written to the phone's oven, whose reading, battery flag and on state
 * the tests set. The tests cover starting a run, readings and their warnings, disconnecting with
 * and without a run, about, back and rotation. Frames are told apart by their first byte, mostly
 * by its low four bits.
 */
package com.galtalin.reflowoven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Run, readings, disconnect, about, back and rotate, with their rules. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * Waits one second after connecting so a first reading has arrived before each test starts.
     */
    private static Phone connected() {
        Phone phone = Phone.start("");
        phone.command("item 0");
        phone.command("wait 1");
        return phone;
    }

    private static int lastFrameType(Phone phone) {
        // Masks with 0xff so a first byte with its high bit set compares as 0–255, not as a
        // negative number.
        return phone.oven.frames.get(phone.oven.frames.size() - 1)[0] & 0xff;
    }

    @Test
    public void doubleTapRunsTheCurrentRowAndPlotsItsReadings() {
        Phone phone = connected();
        phone.command("click profile_row2");
        String screen = phone.command("doubletap");
        // A double tap on the graph runs the current row, and the row list leaves the screen while
        // it runs.
        assertEquals(0x24, lastFrameType(phone));
        assertTrue(screen, screen.contains("texts: [Reflow Oven] [Low temp] [25.0°C]\n"));
        phone.command("oven 120");
        screen = phone.command("wait 3");
        assertTrue(screen, screen.contains("[120.0°C] [120.0°] [Celsius]"));
        assertTrue(screen, screen.contains("background: oven_on_background"));
        // Three seconds of readings at 120 give three plotted points, one per second.
        assertTrue(screen, screen.contains("line_graph: Temperature 3 points"));
        phone.oven.on = false;
        // Once the oven reports it is off, the next reading restores the white background.
        assertTrue(phone.command("wait 1").contains("background: #FFFFFFFF"));
    }

    @Test
    public void nothingRunsAtFortyDegreesOrMore() {
        Phone phone = connected();
        phone.command("oven 40");
        phone.command("wait 1");
        phone.command("doubletap");
        // At a reading of 40 the double tap sends a frame with low bits 8, not the run frame's 4;
        // at 39.9 the run goes out, so a run is only sent below 40.
        assertEquals(8, lastFrameType(phone) & 0x0f);
        phone.command("oven 39.9");
        phone.command("wait 1");
        phone.command("doubletap");
        assertEquals(4, lastFrameType(phone) & 0x0f);
    }

    @Test
    public void readingsShowWithThermocoupleAndBatteryWarnings() {
        Phone phone = connected();
        phone.command("oven 279.9");
        String screen = phone.command("wait 1");
        assertTrue(screen, screen.contains("[279.9°C]"));
        assertFalse(screen, screen.contains("toast:"));
        phone.command("oven 280");
        screen = phone.command("wait 1");
        // A reading of 280 or more raises the thermocouple toast and is not displayed: the text
        // keeps the previous 279.9.
        assertTrue(screen, screen.contains("toast: [Check the thermocouple]"));
        assertTrue(screen, screen.contains("[279.9°C]"));

        phone.command("oven 30 battery-low");
        assertTrue(phone.command("wait 1").contains("toast: [Oven battery is low]"));
        int toasts = ShadowToast.shownToastCount();
        phone.command("wait 6.5");
        // While the battery stays low, exactly one more warning comes within 6.5 s.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        phone.command("oven 30");
        phone.command("wait 6.5");                              // at most one more for the last low reading
        toasts = ShadowToast.shownToastCount();
        phone.command("wait 12");
        assertEquals(toasts, ShadowToast.shownToastCount());

        phone.command("oven 30 battery-low");
        assertTrue(phone.command("wait 1").contains("toast: [Oven battery is low]"));
        assertTrue(phone.command("back").contains("the app closed"));
        toasts = ShadowToast.shownToastCount();
        phone.command("wait 12");
        // Closing the app stops the repeated battery warning too.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void disconnectIsAtOnceWhenTheOvenIsOff() {
        Phone phone = connected();
        String screen = phone.command("menu disconnect_btn");
        assertTrue(screen, screen.contains("icon ic_bluetooth_disconnect\n"));
        assertTrue(screen, screen.contains("menu: About\n"));

        // connecting again in the same process asks both challenges anew and gets readings
        int sent = phone.oven.frames.size();
        // Calling onDeviceItemSelect directly reconnects in the same process; the first new frame
        // has low bits 5, as the first frame of a first connect does in StartTest.
        phone.activity().onDeviceItemSelect(phone.oven.device);
        phone.command("oven 31");
        assertTrue(phone.command("wait 2").contains("[31.0°C]"));
        assertEquals(5, phone.oven.frames.get(sent)[0] & 0x0f);
    }

    @Test
    public void disconnectWhileOnAbortsOnceTheAbortIsWritten() {
        Phone phone = connected();
        phone.command("doubletap");
        phone.command("wait 1");
        assertTrue(phone.command("menu disconnect_btn").contains("dialog: Abort: Warning: Session in progress"));
        assertTrue(phone.command("dialog no").contains("icon ic_bluetooth_connect"));
        phone.command("menu disconnect_btn");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Right after yes the connect icon still shows: the disconnect waits until the abort
        // frame, low bits 9, is written, which settle(10) lets happen; only then is the oven off
        // and the screen reset.
        assertTrue(phone.screen().contains("icon ic_bluetooth_connect"));
        phone.settle(10);
        assertEquals(9, lastFrameType(phone) & 0x0f);
        String screen = phone.screen();
        assertTrue(screen, screen.contains("icon ic_bluetooth_disconnect\nbackground: #FFFFFFFF\nmenu: About\n"));
        assertFalse(phone.oven.on);
    }

    @Test
    public void aboutShowsItsToast() {
        assertTrue(connected().command("menu about_btn").contains("toast: [Reflow Oven controller for the R.O.C oven]"));
    }

    @Test
    public void backAfterAnEndedRunAsksToCloseTheSession() {
        Phone phone = connected();
        phone.command("doubletap");
        phone.command("wait 1");
        phone.command("menu disconnect_btn");
        phone.command("dialog yes");
        // After a run has been ended, back does not close at once but asks to close the session.
        assertTrue(phone.command("back").contains("dialog: Close: Close current session"));
        assertTrue(phone.command("dialog yes").contains("the app's process ended"));
    }

    @Test
    public void rotationKeepsTheSessionAndReplaysTheRecordedReadings() {
        Phone phone = connected();
        phone.command("click profile_row1");
        phone.command("oven 30");
        phone.command("wait 1");
        String screen = phone.command("rotate");
        // The first rotation shows only the profile name with the toolbar hidden; the reading
        // comes back with the next second.
        assertTrue(screen, screen.contains("texts: [Lead-free]\n"));
        assertTrue(screen, screen.contains("toolbar: hidden, icon ic_bluetooth_connect"));
        assertTrue(phone.command("wait 1").contains("texts: [Lead-free] [30.0°C]\n"));
        // The last frame still has low bits 8, not a run frame's 4, so the rotation started no
        // run.
        assertEquals(8, lastFrameType(phone) & 0x0f);
        screen = phone.command("rotate");
        assertTrue(screen, screen.contains("[Lead-free] [Edit]"));
        assertTrue(screen, screen.contains("toolbar: shown, icon ic_bluetooth_connect"));

        phone.command("doubletap");
        phone.command("wait 2");
        phone.command("oven 100");
        phone.command("wait 3");
        screen = phone.command("rotate");
        assertTrue(screen, screen.contains("line_graph: Temperature 3 points"));
        LineChart chart = phone.activity().findViewById(R.id.line_graph);
        List<Entry> entries = chart.getData().getDataSets().get(0).getEntries();
        // The rebuilt graph holds the recorded points, starting at 100, not at one of the
        // 30-degree readings taken before the oven command.
        assertEquals(100f, entries.get(0).getVal(), 0.01f);
    }
}
