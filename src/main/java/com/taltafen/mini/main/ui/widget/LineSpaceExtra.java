/*
 * Lets a view report the extra space below its last text line as an int.
 */
package com.taltafen.mini.main.ui.widget;

public interface LineSpaceExtra {
	int getSpaceExtra();
}
