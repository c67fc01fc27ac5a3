/* Stand-in for MPAndroidChart 2.x's YAxis, which no registry here serves: its settings are taken and not acted on. */
package com.github.mikephil.charting.components;

/**
 * This class adds nothing to AxisBase, unlike 2.x's YAxis.
 */
public class YAxis extends AxisBase {
}
