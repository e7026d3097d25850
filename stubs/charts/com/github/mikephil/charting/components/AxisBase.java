// Stand-in for the MPAndroidChart 2.x chart library, which no reachable registry serves: only the
// members that the app calls.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

/** Grid lines and the limit lines of an axis. */
public abstract class AxisBase extends ComponentBase {

    protected boolean drawGridLines = true;
    private final List<LimitLine> limitLines = new ArrayList<>();

    public void setDrawGridLines(boolean enabled) {drawGridLines = enabled;}

    public void addLimitLine(LimitLine limitLine) {limitLines.add(limitLine);}

    public void removeAllLimitLines() {limitLines.clear();}

    public List<LimitLine> getLimitLines() {return limitLines;}
}
