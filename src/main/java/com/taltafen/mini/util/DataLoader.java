/*
 * Fetches task counts on a background QueryTaskCountThread and shows them in the given text views
 * and a tip view. A flag drops new requests while an earlier request that had views is still
 * running. loadAndShow calls fetchAndShow, which starts the thread. Its listener clears the flag
 * and posts the view updates through the activity's runOnUiThread.
 */
package com.taltafen.mini.util;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.apache.http.HttpStatus;

import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.b.model.TaskCount;
import com.taltafen.mini.b.request.QueryTaskCountThread;

public class DataLoader {
	private Activity activity;

    /**
     * Set only when at least one view is passed, so calls with no views never block others and may
     * overlap. It is volatile so that the write made in the result listener is seen by later
     * calls.
     */
    private volatile boolean loading = false;
	
	public DataLoader(Activity activity) {
		this.activity = activity;
	}
	
	public void loadAndShow(View tip, TextView... textViews) {
		fetchAndShow(tip, textViews);
	}
	
	private void fetchAndShow(final View tip, final TextView... views) {
		if (loading) {
			return;
		}
		
		if (views.length > 0) {
			loading = true;
		}
		
		new QueryTaskCountThread(activity.getApplicationContext(), new QueryTaskCountThread.TaskCountListener() {
			@Override
			public void onStart() {
				
			}

			@Override
			public void onResult(final Result result, final TaskCount data) {
				if (views.length > 0) {
					loading = false;
				}
				
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// On success the tip is made INVISIBLE (keeping its space) when the total
						// is 0. View i gets getCount(i), so the views must be passed in the order
						// of the counts.
						if (result.statusCode == HttpStatus.SC_OK) {
							tip.setVisibility(data.total() == 0 ? View.INVISIBLE : View.VISIBLE);
							for (int i = 0; i< views.length; i++) {
								views[i].setText(String.valueOf(data.getCount(i)));
							}
						} else {
							result.handleError(activity);
						}
					}
				});
			}
		}).start();
	}
}
