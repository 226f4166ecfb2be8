// Stand-in for MPAndroidChart v2 (not served by a registry): only the members the app calls.
package com.github.mikephil.charting.utils;

/** The chart's drawing area; formatters receive it. */
public class ViewPortHandler {
}
