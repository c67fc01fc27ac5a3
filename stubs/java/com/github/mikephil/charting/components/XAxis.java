/* Stand-in for MPAndroidChart 2.x's XAxis, which no registry here serves: its settings are taken and not acted on. */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    /**
     * This enum has two of 2.x's five positions, and setPosition ignores the value.
     */
    public enum XAxisPosition { TOP, BOTTOM }

    public void setPosition(XAxisPosition position) { }
}
