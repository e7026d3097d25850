// Stand-in for the MPAndroidChart 2.x chart library, which no reachable registry serves: only the
// members that the app calls.
package com.github.mikephil.charting.components;

/** What the legend and the axes share: whether they show, and their text. */
public abstract class ComponentBase {

    protected boolean enabled = true;
    protected int textColor = 0xff000000;
    protected float textSize = 10f;
    protected float xOffset = 5f;

    public void setEnabled(boolean enabled) {this.enabled = enabled;}

    public void setTextColor(int color) {textColor = color;}

    public void setTextSize(float size) {textSize = size;}

    public void setXOffset(float offset) {xOffset = offset;}
}
