/*
 * Stand-in for MPAndroidChart 2.x's LineDataSet, which no registry here serves: it keeps the
 * entries; the drawing settings are taken and not acted on.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet {
    private final List<Entry> entries;

    /**
     * The label is dropped here, whereas 2.x keeps it for the legend.
     */
    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
    }

    public List<Entry> getEntries() { return entries; }
    public void setDrawCubic(boolean enabled) { }
    public void setDrawCircles(boolean enabled) { }
    public void setLabel(String label) { }
    public void setDrawValues(boolean enabled) { }
}
