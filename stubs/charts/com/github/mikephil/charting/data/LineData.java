// Stand-in for the MPAndroidChart 2.x chart library, which no reachable registry serves: only the
// members that the app calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** The x values and the data sets of a line chart. */
public class LineData {

    private final List<String> xVals = new ArrayList<>();
    private final List<LineDataSet> dataSets = new ArrayList<>();

    public List<LineDataSet> getDataSets() {return dataSets;}

    public void addDataSet(LineDataSet dataSet) {dataSets.add(dataSet);}

    /** The first set with this label, or null. */
    public LineDataSet getDataSetByLabel(String label, boolean ignoreCase) {
        for (LineDataSet dataSet : dataSets)
            if (ignoreCase ? dataSet.getLabel().equalsIgnoreCase(label) : dataSet.getLabel().equals(label))
                return dataSet;
        return null;
    }

    /** Adds the entry to the set at that index; nothing happens where there is no such set. */
    public void addEntry(Entry entry, int dataSetIndex) {
        if (dataSetIndex >= 0 && dataSetIndex < dataSets.size())
            dataSets.get(dataSetIndex).addEntry(entry);
    }

    public void addXValue(String xVal) {xVals.add(xVal);}

    public int getXValCount() {return xVals.size();}

    /** Removes every data set and x value. */
    public void clearValues() {
        dataSets.clear();
        xVals.clear();
    }
}
