/*
 * Works out a target size for a view and a sample factor for decoding an image down to it. For
 * each dimension, getImageSize tries the laid-out size first, then the layout parameter. After
 * that it tries ImageView's max width or height, read by reflection, and finally the screen size.
 */
package com.taltafen.mini.util;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.reflect.Field;

public class ImageSizeUtils {
	public static class ImageSize {
		public int width;
		public int height;
	}
	
	/**
	 * Returns 1 unless the original is larger than the target in both dimensions. Otherwise it
	 * returns the larger of the two rounded ratios. Example: 4000x3000 into 1000x800 gives width
	 * 4.0 → 4 and height 3.75 → 4, so the result is 4.
	 */
	public static int calculateInSampleSize(ImageSize original, ImageSize target) {
		final int orgWidth = original.width;
		final int orgHeight = original.height;
		final int reqWidth = target.width;
		final int reqHeight = target.height;
		
		int inSampleSize = 1;
		
        if (orgWidth > reqWidth && orgHeight > reqHeight) {
            final int heightRatio = Math.round((float) orgHeight / (float) reqHeight);
            final int widthRatio = Math.round((float) orgWidth / (float) reqWidth);

            inSampleSize = Math.max(heightRatio, widthRatio);
        }
        return inSampleSize;
	}
	
	public static ImageSize getImageSize(View imageView) {
		ImageSize imageSize = new ImageSize();
		imageSize.width = getViewWidth(imageView);
		imageSize.height = getViewHeight(imageView);
		return imageSize;
	}
	
	private static int getViewHeight(View view) {
		int height = 0;
		if (view != null) {
			ViewGroup.LayoutParams params = view.getLayoutParams();
			// The measured height is used only when the view is not WRAP_CONTENT. It is 0 before
			// layout, and the fallbacks below cover that case.
			if(params != null && params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                height = view.getHeight();
            }
			
            if (height <= 0 && params != null) {
            	// MATCH_PARENT and WRAP_CONTENT are negative here, so they fall through to the
            	// next check.
            	height = params.height;
            }
            if (height <= 0) {
            	// For a view that is not an ImageView, reading the field throws and is caught,
            	// giving 0.
            	height = getImageViewIntField(view, "mMaxHeight");
            }
            if (height <= 0) {
            	DisplayMetrics dm = view.getContext().getResources().getDisplayMetrics();
            	// Last resort is the full screen height, so any non-null view gets a positive
            	// value.
            	height = dm.heightPixels;
            }
		}
		return height;
	}
	
	private static int getViewWidth(View view) {
		int width = 0;
		if (view != null) {
			ViewGroup.LayoutParams params = view.getLayoutParams();
			if (params != null && params.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
				width = view.getWidth();
			}
			
			if (width <= 0 && params != null) {
				width = params.width;
			}
			
			if (width <= 0) {
				width = getImageViewIntField(view, "mMaxWidth");
			}
			
			if (width <= 0) {
				DisplayMetrics dm = view.getContext().getResources().getDisplayMetrics();
				width = dm.widthPixels;
			}
		}
		return width;
	}
	
	/**
	 * Reads an int field declared on ImageView by reflection, and any failure yields 0. A value of
	 * 0 or Integer.MAX_VALUE counts as no limit and also yields 0.
	 */
	private static int getImageViewIntField(Object obj, String fieldName) {
		int value = 0;
		try {
			Field field = ImageView.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            int fieldValue = field.getInt(obj);
            if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE) {
            	value = fieldValue;
            }
		} catch (Exception e) { }

		return value;
	}
}
