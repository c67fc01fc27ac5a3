/* Stand-in for MPAndroidChart 2.x's Legend, which no registry here serves: the stand-in chart draws no legend. */
package com.github.mikephil.charting.components;

public class Legend {
    /**
     * This is ignored here, whereas 2.x uses it to hide or show the legend.
     */
    public void setEnabled(boolean enabled) { }
}
