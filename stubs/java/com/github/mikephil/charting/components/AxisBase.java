/* Stand-in for MPAndroidChart 2.x's axis settings, which no registry here serves: taken and not acted on. */
package com.github.mikephil.charting.components;

/**
 * These settings are ignored here, whereas 2.x turns these parts of the drawing on or off.
 */
public class AxisBase {
    public void setDrawAxisLine(boolean enabled) { }
    public void setDrawGridLines(boolean enabled) { }
    public void setDrawLabels(boolean enabled) { }
}
