// Stand-in for the MPAndroidChart 2.x chart library, which no reachable registry serves: only the
// members that the app calls.
package com.github.mikephil.charting.components;

/** The chart's legend; the stand-in draws none. */
public class Legend extends ComponentBase {
}
