/*
 * Fetches the project records for one owner id and keyword through ProjectQueryTask and holds the
 * latest answer. The keyword is sent with the request rather than used for local filtering, so
 * setKeyword lower-cases it and reloads. startLoad waits for any running task, sets state 2 and
 * starts a new one. onResult replaces the records and maps the status code to a state. Listeners
 * receive Handler messages with arg1 1 on start and 4 with the new state on a result.
 */
package com.taltafen.mini.business.loader;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.taltafen.mini.business.a.b.ProjectItem;
import com.taltafen.mini.business.request.ProjectQueryTask;
import com.taltafen.mini.main.http.Result;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Implements ProjectQueryTask.Callback so the task reports onStart and onResult back here.
 */
public class RecordListLoader implements ProjectQueryTask.Callback {

	/**
	 * 查询器状态值，1开始访问，2加载中
	 */
	private int state = 1;
	
	/**
	 * 工程记录列表
	 */
	private ArrayList<ProjectItem> records = new ArrayList<ProjectItem>();
	
	/**
	 * 终止读取标志
	 */
	private boolean cancelled = false;
	
	/**
	 * 工程记录工作线程
	 */
	private ProjectQueryTask worker = null;
	
	/**
	 * 车辆所有者id
	 */
	private long ownerId = 0;
	
	/**
	 * 搜索关键词
	 */
	private String keyword = "";
	
	/**
	 * 工作者监听器
	 */
	public class Listener {
		Handler handler;
		int what;
	}
	private ArrayList<Listener> listeners = new ArrayList<Listener>();
	
	/**
	 * 全局上下文
	 */
	private final Context context;
	
	/**
	 * 构造函数，初始化
	 */
	public RecordListLoader(Context context,long ownerId) {
		this.context = context;
		// Kept for the loader's lifetime and sent with every request.
		this.ownerId = ownerId;
	}
	
	/**
	 * 添加工作者监听器
	 */
	public void addListener(Handler handler, int what) {
		Listener listener = new Listener();
		listener.handler = handler;
		listener.what = what;
		synchronized (listeners) {
			listeners.add(listener);
		}
	}
	
	/**
	 * 通知监听器
	 */
	private void notifyListeners(int what, int arg1, Object obj) {
		synchronized (listeners) {
			for (Listener listener : listeners) {
				listener.handler.sendMessage(listener.handler.obtainMessage(listener.what, what, arg1, obj));
			}
		}
	}
	
	/**
	 * 设置查询关键词
	 */
	public void setKeyword(String kw) {
		keyword = kw;
		// Null or empty input becomes "", and anything else is lower-cased; for example, "ABC"
		// becomes "abc".
		if (!TextUtils.isEmpty(keyword)) {
			keyword = kw.toLowerCase();
		} else {
			keyword = "";
		}
		// The reload runs on every call, even when the keyword is unchanged.
		reload();
	}
	
	/**
	 * 重新加载
	 */
	public void reload() {
		cancelWorker();
		// startLoad cancels again, but worker is already null by then, so that second cancel does
		// nothing.
		startLoad();
	}
	
	/**
	 * 获取工程记录列表
	 */
	public ArrayList<ProjectItem> getRecords(){
		ArrayList<ProjectItem> ret = new ArrayList<ProjectItem>();
		// In state 1 the first request starts and an empty list is returned.
		if (1 == state) {
			startLoad();
		} else {
			synchronized (records) {
				// The copy is not filtered, since the keyword already shaped the request.
				ret.addAll(records);
			}
		}
		return ret;
	}
	
	/**
	 * 启动读取
	 */
	private void startLoad() {
		cancelWorker();
		state = 2;
		cancelled = false;
		// The keyword and owner id are read at this moment for the new task.
		worker = new ProjectQueryTask(context, this, keyword, ownerId);
		worker.start();
	}
	
	/**
	 * 终止读取
	 */
	private void cancelWorker() {
		if (null != worker) {
			// A running task is waited for with join, blocking the caller; an interrupt is
			// ignored.
			if (worker.isAlive()) {
				cancelled = true;
				try {
					worker.join();
				} catch (InterruptedException e) {
				}
			}
		}
		worker = null;
	}
	/********************************************************************
	 * 任务开始，通知监听器
	 */
	@Override
	public void onStart() {
		notifyListeners(1, 0, 0);
	}
	
	@Override
	public void onResult(Result result, ArrayList<ProjectItem> records) {
		// Status codes map to states: -1 → 8, 101 → 10, 103 → 7, 200 → 4, 232 → 11; other codes
		// leave state 2.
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
		case 200: {
			// Every successful answer sets 4, since this loader has no pages.
			state = 4;
			synchronized (this.records) {
				// Each answer replaces the records rather than adding to them.
				this.records.clear();
				this.records.addAll(records);
			}
			break;
		}
		case 232:
			state = 11;
			break;
		default:
			break;
		}
		notifyListeners(4, state, result);
		worker = null;
	}
	/********************************************************************
	 * 比较子
	 */
	private final Comparator<ProjectItem> nameComparator = new Comparator<ProjectItem>() {
		private final Collator collator = Collator.getInstance();
		@Override
		public int compare(ProjectItem object1, ProjectItem object2) {
			if (object1.name != null && object2.name != null) {
				return collator.compare(object1.name, object2.name);
			}
			else {
				// A non-null name sorts before a null one; two null names give 1.
				return object1.name != null? -1: 1;
			}
		}
	};
}
