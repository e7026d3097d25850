// Stand-in for the MPAndroidChart 2.x chart library, which no reachable registry serves: only the
// members that the app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;

import java.util.ArrayList;
import java.util.List;

/** A labelled list of entries, drawn as one line in its colour. */
public class LineDataSet {

    private final List<Entry> entries;
    private final String label;
    private int color = 0xff8ceaff;
    private float lineWidth = 1f;
    private float circleSize = 4f;
    private boolean drawCubic;
    private boolean drawValues = true;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries == null ? new ArrayList<Entry>() : entries;
        this.label = label;
    }

    public String getLabel() {return label;}

    public List<Entry> getEntries() {return entries;}

    public int getEntryCount() {return entries.size();}

    public void addEntry(Entry entry) {entries.add(entry);}

    public void setColor(int color) {this.color = color;}

    public int getColor() {return color;}

    public void setLineWidth(float width) {lineWidth = width;}

    public float getLineWidth() {return lineWidth;}

    public void setCircleSize(float size) {circleSize = size;}

    public void setDrawCubic(boolean enabled) {drawCubic = enabled;}

    public void setDrawValues(boolean enabled) {drawValues = enabled;}

    public void setAxisDependency(YAxis.AxisDependency dependency) {axisDependency = dependency;}
}
