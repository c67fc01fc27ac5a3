/* Stand-in for MPAndroidChart 2.x's LineData, which no registry here serves: the x labels and one data set. */
package com.github.mikephil.charting.data;

import java.util.List;

public class LineData {
    private final List<String> xVals;
    /**
     * This class holds one set only, whereas 2.x's LineData holds several.
     */
    private final LineDataSet dataSet;

    public LineData(List<String> xVals, LineDataSet dataSet) {
        this.xVals = xVals;
        this.dataSet = dataSet;
    }

    public List<String> getXVals() { return xVals; }
    public LineDataSet getDataSet() { return dataSet; }
}
