// Stand-in for the MPAndroidChart 2.x chart library, which no reachable registry serves: only the
// members that the app calls.
package com.github.mikephil.charting.listener;

/** Names the gestures that a chart reports. */
public abstract class ChartTouchListener {

    public enum ChartGesture {NONE, DRAG, X_ZOOM, Y_ZOOM, PINCH_ZOOM, ROTATE, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING}
}
