// Stand-in for the MPAndroidChart 2.x chart library, which no reachable registry serves: only the
// members that the app calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

/** A y axis: its range, either fixed or taken from the data, and its labels. */
public class YAxis extends AxisBase {

    public enum AxisDependency {LEFT, RIGHT}

    private float axisMinValue = Float.NaN;
    private float axisMaxValue = Float.NaN;
    private boolean startAtZero = true;
    private int labelCount = 6;
    private boolean forceLabels;
    private YAxisValueFormatter valueFormatter;

    public void setAxisMinValue(float min) {axisMinValue = min;}

    public void setAxisMaxValue(float max) {axisMaxValue = max;}

    public void setStartAtZero(boolean startAtZero) {this.startAtZero = startAtZero;}

    public void setLabelCount(int count, boolean force) {
        labelCount = count;
        forceLabels = force;
    }

    public void setValueFormatter(YAxisValueFormatter formatter) {valueFormatter = formatter;}

    /** The lowest value shown: the fixed minimum, else 0 or the data's lowest. */
    public float getAxisMinimum(float dataMin) {
        if (!Float.isNaN(axisMinValue))
            return axisMinValue;
        return startAtZero ? Math.min(0f, dataMin) : dataMin;
    }

    /** The highest value shown: the fixed maximum, else the data's highest. */
    public float getAxisMaximum(float dataMax) {
        return Float.isNaN(axisMaxValue) ? dataMax : axisMaxValue;
    }
}
