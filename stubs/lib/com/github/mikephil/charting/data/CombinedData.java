// Stand-in for MPAndroidChart v2 (not served by a registry): only the members the app calls.
package com.github.mikephil.charting.data;

/** Line and bar data over one set of x labels; the data sets of both are listed together. */
public class CombinedData extends ChartData<Object> {

    public CombinedData(java.util.List<String> xVals) {
        super(xVals);
    }

    public void setData(LineData data) {
        mDataSets.addAll(data.getDataSets());
    }

    public void setData(BarData data) {
        mDataSets.addAll(data.getDataSets());
    }
}
