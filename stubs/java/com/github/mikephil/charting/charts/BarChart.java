// Stand-in for MPAndroidChart's BarChart: a plain view (inflatable from a layout) that holds its
// data, axes and legend and draws nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;

/**
 * Extends View directly, whereas the library's BarChart descends from ViewGroup through its chart
 * base classes.
 */
public class BarChart extends View {
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private BarData mData;
    private String mDescription = "Description";
    private String mNoDataTextDescription;
    private boolean mDrawValueAboveBar = true;
    private boolean mAutoScaleMinMaxEnabled;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoomEnabled;
    private float mVisibleXRangeMaximum = Float.MAX_VALUE;
    private float mLowestVisibleX;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(BarData data) {
        mData = data;
        invalidate();
    }

    public BarData getData() {
        return mData;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setDescription(String desc) {
        mDescription = desc;
    }

    public void setNoDataTextDescription(String text) {
        mNoDataTextDescription = text;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        mAutoScaleMinMaxEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoomEnabled = enabled;
    }

    /**
     * Only stored, with no viewport to limit, unlike the library, where this caps how much of the
     * x range fits on screen.
     */
    public void setVisibleXRangeMaximum(float maxXRange) {
        mVisibleXRangeMaximum = maxXRange;
    }

    /** Scrolls so that xValue is the left edge of the visible range. */
    public void moveViewToX(float xValue) {
        mLowestVisibleX = xValue;
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }
}
