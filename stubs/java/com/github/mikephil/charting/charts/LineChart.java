/*
 * Stand-in for MPAndroidChart 2.x's LineChart, which no registry here serves: a plain View that
 * keeps the data it is given and draws the line of its values. The settings the app makes are
 * taken and not acted on.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;

import java.util.List;

public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The colour and stroke width are fixed here, whereas MPAndroidChart 2.x takes them from
        // each data set.
        paint.setColor(Color.rgb(30, 100, 220));
        paint.setStrokeWidth(4);
    }

    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public Legend getLegend() { return legend; }
    /**
     * This setter and the nine below it are ignored here, whereas 2.x acts on each, for example by
     * drawing the description and handling touch, drag and zoom.
     */
    public void setDrawBorders(boolean enabled) { }
    public void setDrawGridBackground(boolean enabled) { }
    public void setDrawMarkerViews(boolean enabled) { }
    public void setDescription(String description) { }
    public void setNoDataText(String text) { }
    public void setTouchEnabled(boolean enabled) { }
    public void setDragEnabled(boolean enabled) { }
    public void setScaleEnabled(boolean enabled) { }
    public void setPinchZoom(boolean enabled) { }
    public void setDoubleTapToZoomEnabled(boolean enabled) { }

    public LineData getData() { return data; }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no data this stub draws nothing, whereas 2.x shows the no-data text.
        if (data == null) return;
        List<Entry> entries = data.getDataSet().getEntries();
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (Entry e : entries) {
            minX = Math.min(minX, e.getXIndex());
            maxX = Math.max(maxX, e.getXIndex());
            minY = Math.min(minY, e.getVal());
            maxY = Math.max(maxY, e.getVal());
        }
        float w = getWidth() - 8, h = getHeight() - 8;
        float spanX = Math.max(maxX - minX, 1), spanY = Math.max(maxY - minY, 1);
        for (int i = 1; i < entries.size(); i++) {
            Entry a = entries.get(i - 1), b = entries.get(i);
            canvas.drawLine(4 + w * (a.getXIndex() - minX) / spanX, 4 + h - h * (a.getVal() - minY) / spanY,
                    4 + w * (b.getXIndex() - minX) / spanX, 4 + h - h * (b.getVal() - minY) / spanY, paint);
        }
    }
}
