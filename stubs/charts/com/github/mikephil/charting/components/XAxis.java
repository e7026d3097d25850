// Stand-in for the MPAndroidChart 2.x chart library, which no reachable registry serves: only the
// members that the app calls.
package com.github.mikephil.charting.components;

/** The x axis: its labels are the data's x values. */
public class XAxis extends AxisBase {

    public enum XAxisPosition {TOP, BOTTOM}

    private int labelsToSkip;
    private boolean avoidFirstLastClipping;
    private XAxisPosition position = XAxisPosition.TOP;

    public void setLabelsToSkip(int count) {labelsToSkip = count;}

    public void setAvoidFirstLastClipping(boolean enabled) {avoidFirstLastClipping = enabled;}

    public void setPosition(XAxisPosition position) {this.position = position;}
}
