/*
 * Wraps Fresco. Two methods bind a URI to a SimpleDraweeView, one of them asking the pipeline to
 * decode near a given size. A third fetches a decoded Bitmap and reports it to a BaseAsyncTask.
 * The view methods pass the view's current controller as the old controller, so Fresco can reuse
 * it instead of building a fresh one.
 */
package com.taltafen.mini.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class ImageLoader {
	public static void loadResizedImage(Uri url, SimpleDraweeView imageView, int width, int height) {
		// ResizeOptions asks the pipeline to decode close to width x height rather than at full
		// size, which lowers memory use for large sources.
		ImageRequest request = ImageRequestBuilder.newBuilderWithSource(url)
				.setResizeOptions(new ResizeOptions(width, height)).build();
		imageView.setController(Fresco.newDraweeControllerBuilder()
				.setImageRequest(request).setOldController(imageView.getController()).setControllerListener(new BaseControllerListener()).build());
	}
	
	public static void loadImage(Uri url, SimpleDraweeView imageView) {
		ImageRequest request = ImageRequestBuilder.newBuilderWithSource(url).build();
		imageView.setController(Fresco.newDraweeControllerBuilder()
				.setImageRequest(request).setOldController(imageView.getController()).setControllerListener(new BaseControllerListener()).build());
	}
	
	public static void downloadBitmap(Context context, String url, final BaseAsyncTask task) {
		// Auto-rotate applies the image's stored orientation, so the bitmap arrives upright.
		ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).setAutoRotateEnabled(true).build();
		
		// CallerThreadExecutor runs the callbacks on whichever thread delivers the result, so
		// task.onResult and onError may run off the UI thread. The bitmap belongs to the pipeline
		// and should not be kept past the callback without copying it.
		Fresco.getImagePipeline().fetchDecodedImage(request, context).subscribe(new BaseBitmapDataSubscriber() {

			@Override
			public void onNewResultImpl(Bitmap bitmap) {
				if (task != null) {
					// The bitmap is passed as a one-element result array.
					task.onResult(new Object[]{bitmap});
				}
			}

			@Override
			public void onFailureImpl(DataSource dataSource) {
				if (task != null) {
					task.onError(dataSource.getFailureCause());
				}
			}
			
		}, CallerThreadExecutor.getInstance());
	}
}
