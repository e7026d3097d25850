/*
 * Drives the app through the Phone helper: each test connects by picking the first listed device,
 * sends text commands such as click, pick, type, tap, doubletap and back, and checks the screen
 * text each command returns, the row bytes the activity builds and what the phone's oven records.
 * Together they pin down how the five rows are listed and selected, how the editor changes a row
 * and its curve, how a double tap saves a row, and how a row's bytes become the overlay curve.
 */
package com.galtalin.reflowoven;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Profile list, select, edit, save and hints, with the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private static Phone connected() {
        Phone phone = Phone.start("");
        phone.command("item 0");
        return phone;
    }

    @Test
    public void listShowsTheFiveRowsAndTheCurrentCurve() {
        // wait 1 lets the first reading arrive, which puts 25.0°C under the title; the current row
        // is labelled Edit and every other row View.
        String screen = connected().command("wait 1");
        assertTrue(screen, screen.contains("texts: [Reflow Oven] [Lead 63/37] [25.0°C] [Lead 63/37] [Edit] "
                + "[Lead-free] [View] [Low temp] [View] [Bake] [View] [Custom] [View]\n"));
        // Row 0's times are 90 + 60 + 40 + 60 = 250, one curve point each, and its marker 183
        // shows on the live graph.
        assertTrue(screen, screen.contains("graph_overlay: Profile 250 points\nline_graph:, marker 183.0\n"));
    }

    @Test
    public void selectingAnotherRowMakesItCurrent() {
        // Clicking a row that is not current only selects it: its label turns to Edit, its name
        // shows above the list, and the overlay and marker switch to its curve.
        String screen = connected().command("click profile_row2");
        assertTrue(screen, screen.contains("texts: [Reflow Oven] [Low temp] [Lead 63/37] [View] [Lead-free] [View] "
                + "[Low temp] [Edit] [Bake] [View] [Custom] [View]\n"));
        assertTrue(screen, screen.contains("graph_overlay: Profile 220 points\nline_graph:, marker 138.0\n"));
    }

    @Test
    public void editorShowsTheRowAndRedrawsItsChanges() {
        Phone phone = connected();
        // Clicking the row that is already current opens the editor, which lists the four
        // temperatures, then the marker, then the four stage times.
        String screen = phone.command("click profile_row0");
        assertTrue(screen, screen.contains("[Lead 63/37] [150] [180] [230] [100] [183] [90] [60] [40] [60]\n"));
        // soak_time is the second time, so 60 becomes 100 and the curve grows from 250 to 290
        // points; each pick redraws at once.
        assertTrue(phone.command("pick soak_time 100").contains("graph_overlay: Profile 290 points\n"));
        assertTrue(phone.command("pick marker 200").contains("marker 200.0\n"));
        assertTrue(phone.command("type profile_edit_text Solder A").contains("texts: [Reflow Oven] [Solder A]"));
        screen = phone.command("back");
        assertTrue(screen, screen.contains("[Lead 63/37] [Edit] [Lead-free] [View]"));
    }

    @Test
    public void doubleTapInTheEditorSavesTheRowToTheOven() {
        Phone phone = connected();
        // The first click makes row 3 current, the second opens its editor.
        phone.command("click profile_row3");
        phone.command("click profile_row3");
        phone.command("pick reflow 150");
        phone.command("type profile_edit_text Bake 2");
        assertTrue(phone.command("doubletap").contains("toast: [Profile saved]"));
        // The saved bytes equal what the oven holds in slot 3; temperatures are stored less 49, so
        // reflow 150 is byte 3 = 101, and the name starts at byte 10.
        byte[] row = phone.activity().getProfileRowData();
        assertArrayEquals(row, phone.oven.rows[3]);
        assertEquals(150 - 49, row[3]);
        assertEquals("Bake 2", new String(row, 10, 6));

        List<byte[]> frames = phone.oven.frames;
        assertEquals((byte) 0xB1, frames.get(frames.size() - 2)[0]);
        assertEquals(0x31, frames.get(frames.size() - 1)[0]);
    }

    @Test
    public void singleTapHintsAtTheDoubleTap() {
        Phone phone = connected();
        // A single tap never acts; it only names what a double tap would do, which depends on
        // whether the editor is open.
        assertTrue(phone.command("tap").contains("toast: [Double tap the graph to run the profile]"));
        phone.command("click profile_row0");
        assertTrue(phone.command("tap").contains("toast: [Double tap the graph to save the profile]"));

        // a single tap, then the screen is left before the tap is reported
        LineChart chart = phone.activity().findViewById(R.id.line_graph);
        long down = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        phone.command("back");
        assertTrue(phone.command("back").contains("the app closed"));
        // settle(300) lets whatever that tap left pending run after the app has closed; with no
        // assertion after it, the test passes as long as that does not fail.
        phone.settle(300);
    }

    @Test
    public void editorKeepsTheTemperaturesInOrder() {
        Phone phone = connected();
        phone.command("click profile_row0");                   // 150 180 230 100
        // Each picked temperature is clamped by its neighbours: pre-heat at most soak, soak
        // between pre-heat and reflow, reflow at least soak, cool-down at most reflow.
        assertTrue(phone.command("pick pre_heat 190").contains("[180] [180] [230] [100]"));
        assertTrue(phone.command("pick soak 240").contains("[180] [230] [230] [100]"));
        assertTrue(phone.command("pick soak 170").contains("[180] [180] [230] [100]"));
        assertTrue(phone.command("pick reflow 170").contains("[180] [180] [180] [100]"));
        assertTrue(phone.command("pick cool_down 200").contains("[180] [180] [180] [180]"));
        phone.command("pick cool_down 120");
        phone.command("pick pre_heat 90");
        phone.command("pick soak 100");
        // The pick asks for reflow 110, but reflow is held at the cool-down value of 120, so
        // reflow also stays at least cool-down.
        assertTrue(phone.command("pick reflow 110").contains("[90] [100] [120] [120]"));
        LineChart overlay = phone.activity().findViewById(R.id.graph_overlay);
        // the cool-down ramp, after 90 + 60 + 40 points, starts at the raised reflow value
        assertEquals(120f, overlay.getData().getDataSets().get(0).getEntries().get(190).getVal(), 0.01f);
        phone.command("pick cool_down 100");
        phone.command("pick cool_down 120");                  // equal to reflow
        // Cool-down may equal reflow: 120 is stored as 120 − 49 = 71 in byte 4.
        assertEquals(120 - 49, phone.activity().getProfileRowData()[4]);
    }

    @Test
    public void curveRampsFromFiftyThroughEachTargetAndTheMarkerIsUnsigned() {
        Phone phone = connected();
        byte[] row = Arrays.copyOf(phone.activity().getProfileRowData(), 20);
        // Adding 49 to bytes 1 to 4 gives 150, 200, 250 and 100, bytes 5 to 8 give 10 + 20 + 10 +
        // 10 = 50 points, and byte 9 is 200 only when read unsigned.
        byte[] values = {0, 101, (byte) 151, (byte) 201, 51, 10, 20, 10, 10, (byte) 200};
        System.arraycopy(values, 0, row, 0, values.length);
        phone.activity().displayProfile((byte) 0, row);
        LineChart overlay = phone.activity().findViewById(R.id.graph_overlay);
        List<Entry> entries = overlay.getData().getDataSets().get(0).getEntries();
        assertEquals(50, entries.size());
        assertEquals(50f, entries.get(0).getVal(), 0.01f);
        assertEquals(140f, entries.get(9).getVal(), 0.01f);           // 50 + 9 * (150 - 50) / 10
        assertEquals(150f, entries.get(10).getVal(), 0.01f);          // soak ramp starts at pre-heat
        assertEquals(10, entries.get(10).getXIndex());
        assertEquals(200f, entries.get(30).getVal(), 0.01f);          // reflow ramp starts at soak
        assertEquals(250f, entries.get(40).getVal(), 0.01f);          // cool-down starts at reflow
        assertEquals(115f, entries.get(49).getVal(), 0.01f);          // and falls toward 100
        assertTrue(phone.screen().contains("marker 200.0"));
    }

    @Test
    public void aNameTakesAtMostTenCharactersAndClearsTheRest() {
        Phone phone = connected();
        phone.command("click profile_row1");
        phone.command("click profile_row1");
        phone.command("type profile_edit_text ABCDEFGHIJKL");
        assertEquals("ABCDEFGHIJ", new String(phone.activity().getProfileRowData(), 10, 10));
        phone.command("type profile_edit_text Short");
        // A shorter name fills the rest of the ten bytes with zero bytes, so no letters of the
        // earlier name remain.
        assertEquals("Short\0\0\0\0\0", new String(phone.activity().getProfileRowData(), 10, 10));
    }
}
