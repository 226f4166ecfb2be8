// Stand-in for MPAndroidChart v2 (not served by a registry): only the members the app calls.
package com.github.mikephil.charting.interfaces.datasets;

/** A data set drawn as a line; LineDataSet is the one implementation. */
public interface ILineDataSet {
}
