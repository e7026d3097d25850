// Stand-in for the MPAndroidChart 2.x chart library, which no reachable registry serves: only the
// members that the app calls.
package com.github.mikephil.charting.components;

/** A horizontal line at a value of the axis that holds it. */
public class LimitLine {

    private final float limit;
    private final String label;
    private int lineColor = 0xffff0000;
    private float lineWidth = 2f;

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public float getLimit() {return limit;}

    public String getLabel() {return label;}

    public void setLineColor(int color) {lineColor = color;}

    public int getLineColor() {return lineColor;}

    public void setLineWidth(float width) {lineWidth = width;}

    public float getLineWidth() {return lineWidth;}
}
