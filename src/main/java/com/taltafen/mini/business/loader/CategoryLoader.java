/*
 * Fetches the category list once on a background QueryCategoryListTask and caches it for
 * getCategories. Progress is kept in an integer state and posted to every registered Handler as
 * messages. A successful result replaces the cached list instead of appending to it. Later calls
 * return copies of that cache.
 */
package com.taltafen.mini.business.loader;

import android.app.Activity;
import android.os.Handler;

import com.taltafen.mini.business.a.b.CategoryItem;
import com.taltafen.mini.business.request.QueryCategoryListTask;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseQueryCategoryList;

import java.util.ArrayList;
import java.util.Iterator;

public class CategoryLoader {

    /**
     * Pairs a Handler with its message code. Messages carry the event code (1 loading, 4 result)
     * in arg1 and the state in arg2.
     */
    public class CategoryListener {
        Handler handler;
        int what;
    }

    private final Activity       activity;
	/**
	 * 1 means not yet loaded, and load sets 2. onResult sets 4 on success, or 8, 10, 7 or 11 for
	 * statuses -1, 101, 103 and 232. Any other status leaves it at 2.
	 */
	private int					 state = 1;
	private QueryCategoryListTask task = null;
	private ArrayList<CategoryListener> listeners = new ArrayList<CategoryListener>();

	private ArrayList<CategoryItem> categories = new ArrayList<CategoryItem>();

	private String keyword = "";

    public CategoryLoader(Activity activity) {
        this.activity = activity;
    }

    public void addListener(Handler handler, int what) {
        CategoryListener listener = new CategoryListener();
        listener.handler = handler;
        listener.what = what;

        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * sendMessage queues each message on that Handler's thread. The listener lock is held only
     * while the messages are queued.
     */
    private void notifyListeners(int what, int arg1, Object obj) {
        synchronized (listeners) {
            Iterator<CategoryListener> iter = listeners.iterator();

            while (iter.hasNext()) {
                CategoryListener listener = iter.next();
                listener.handler.sendMessage(listener.handler.obtainMessage(
                    listener.what, what, arg1, obj));
            }
        }
    }

	/**
	 * get category item 
	 * @return categories array
	 */
	public ArrayList<CategoryItem> getCategories() {
		// Only state 1 triggers a load, and that call returns an empty list. Once state has left
		// 1, this returns a copy of whatever is cached, which stays empty while the first load is
		// in flight; after a failure nothing here loads again.
		ArrayList<CategoryItem> categories = new ArrayList<CategoryItem>();

		if (1 == state) {
			load();
		} else {
			synchronized (this.categories) {
				for (int i = 0; i < this.categories.size(); i++) {
					CategoryItem category = this.categories.get(i);

					categories.add(category);
				}
			}
		}

		return categories;
	}

	/**
	 * Sets state 2 and sends event 1 before the task starts, so listeners see loading first.
	 */
	private void load() {
		state = 2;
		notifyListeners(1, 0, 0);
		task = new QueryCategoryListTask(activity,
		        new QueryCategoryListTask.QueryCategoryListCallback() {
		            @Override
		            public void onStart() {
		            }

		            @Override
		            public void onResult(Result result,
		                    ResponseQueryCategoryList response) {
		                switch (result.statusCode) {
		                case -1:
		                    state = 8;
		                    break;
		                case 101:
		                    state = 10;
		                    break;
		                case 103:
		                    state = 7;
		                    break;
		                case 200:
		                    // Success clears the cache and refills it under its lock, so a reader
		                    // sees either the old list or the complete new one, never a partial
		                    // one.
		                    state = 4;

		                    synchronized (categories) {
    		                    categories.clear();
    		                    for (ResponseQueryCategoryList.CategoryListBean item : response.getCategory_list()) {
    		                        CategoryItem category = new CategoryItem();
    		                        category.setName(item.getName());
    		                        categories.add(category);
                                }
		                    }
		                    break;
		                case 232:
		                    state = 11;
		                    break;
		                default: // unhandled status
		                    break;
		                }

		                // Sent for every status, including ones the switch does not handle, with
		                // the Result as obj.
		                notifyListeners(4, state, result);
		            }
		        });
		
		task.start();
	}
}
