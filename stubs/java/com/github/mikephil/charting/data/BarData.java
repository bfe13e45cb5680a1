// Stand-in for MPAndroidChart's BarData: the chart's data sets and how their values are shown.
package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class BarData {
    private final List<IBarDataSet> mDataSets;
    private float mBarWidth = 0.85f;
    private float mValueTextSize;
    private int mValueTextColor;
    private Typeface mValueTypeface;

    public BarData(List<IBarDataSet> dataSets) {
        mDataSets = new ArrayList<>(dataSets);
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    /**
     * An index out of range throws here, where the library returns null.
     */
    public IBarDataSet getDataSetByIndex(int index) {
        return mDataSets.get(index);
    }

    /** Entries are counted when asked, so there is nothing to recompute. */
    public void notifyDataChanged() {
    }

    public void setBarWidth(float width) {
        mBarWidth = width;
    }

    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    public void setValueTypeface(Typeface typeface) {
        mValueTypeface = typeface;
    }
}
