package com.taltafen.mini.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.drawee.view.SimpleDraweeView;

public class ImageLoader {
	public static void loadResizedImage(Uri url, SimpleDraweeView imageView, int width, int height) {
		com.facebook.imagepipeline.m.a_2 request = com.facebook.imagepipeline.m.b_2.a(url)
				.a(new com.facebook.imagepipeline.d.e(width, height)).o();
		imageView.setController(((com.facebook.drawee.a.a.d)((com.facebook.drawee.a.a.d)((com.facebook.drawee.a.a.d)com.facebook.drawee.a.a.b_2.a()
				.b(request)).a(imageView.getController())).a(new com.facebook.drawee.c.c())).k());
	}
	
	public static void loadImage(Uri url, SimpleDraweeView imageView) {
		com.facebook.imagepipeline.m.a_2 request = com.facebook.imagepipeline.m.b_2.a(url).o();
		imageView.setController(((com.facebook.drawee.a.a.d)((com.facebook.drawee.a.a.d)((com.facebook.drawee.a.a.d)com.facebook.drawee.a.a.b_2.a()
				.b(request)).a(imageView.getController())).a(new com.facebook.drawee.c.c())).k());
	}
	
	/**
	 * task may be null, in which case the download still runs and its result is dropped.
	 */
	public static void downloadBitmap(Context context, String url, final BaseAsyncTask task) {
		com.facebook.imagepipeline.m.a_2 request = com.facebook.imagepipeline.m.b_2.a(Uri.parse(url)).a(true).o();
		
		com.facebook.drawee.a.a.b_2.c().a(request, context).a(new com.facebook.imagepipeline.f.b_2() {

			@Override
			public void a(Bitmap bitmap) {
				if (task != null) {
					// The bitmap is delivered as the only element of the result array.
					task.onResult(new Object[]{bitmap});
				}
			}

			@Override
			public void a(com.facebook.c.c dataSource) {
				if (task != null) {
					// Both callbacks check task for null, so neither one throws when no listener
					// was given.
					task.onError(dataSource.f());
				}
			}
			
		}, com.facebook.common.b.a_2.a());
	}
}
