/*
 * Pages through member records with a MemberListTask built from the loader's QueryState and
 * appends each page's members to one list, which is filtered locally by keywords. reload clears
 * the list and restarts at page 1, and loadNextPage advances the page and starts another task.
 * onResult maps the status code to a state and, on success, adds the received members. Listeners
 * receive Handler messages with arg1 1 on start, 2 on a keyword change and 4 with the new state on
 * a result.
 */
package com.taltafen.mini.business.loader;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.taltafen.mini.business.a.b.MemberInfo2;
import com.taltafen.mini.business.a.b.QueryState;
import com.taltafen.mini.business.request.MemberListTask;
import com.taltafen.mini.main.http.Result;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Implements MemberListTask.Callback, so the task reports onStart and onResult back to this
 * loader.
 */
public class PagedMemberLoader implements MemberListTask.Callback {

	/**
	 * 查询器状态值，1开始访问，2加载中
	 */
	private int state = 1;
	
	/**
	 * 顾客列表
	 */
	private ArrayList<MemberInfo2> members = new ArrayList<MemberInfo2>();
	
	/**
	 * 终止读取标志
	 */
	private boolean cancelled = false;
	
	/**
	 * 顾客列表工作线程
	 */
	private MemberListTask worker = null;
	
	/**
	 * 工作者监听器
	 */
	public class Listener {
		Handler handler;
		int what;
	}
	private ArrayList<Listener> listeners = new ArrayList<Listener>();
	
	/**
	 * 搜索关键词
	 */
	private ArrayList<String> keywords = new ArrayList<String>();
	
	/**
	 * 查询参数
	 */
	private QueryState query = new QueryState();
	
	/**
	 * 全局上下文
	 */
	private final Context context;
	
	/**
	 * 构造函数，初始化
	 */
	public PagedMemberLoader(Context context,String searchName) {
		this.context = context;
		// The initial name is what setQuery compares against.
		query.keyword = searchName;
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
	 * Only the first listener with this exact Handler is removed; the break avoids
	 * ConcurrentModificationException from iterating on after the removal.
	 */
	public void removeListener(Handler handler) {
		synchronized (listeners) {
			for (Listener listener : listeners) {
				if (listener.handler == handler) {
					listeners.remove(listener);
					break;
				}
			}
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
	 * 设置搜索关键词
	 */
	public void setKeywords(String words) {
		keywords.clear();
		if (!TextUtils.isEmpty(words)) {
			String[] items = words.split(" ");
			for (String k : items) {
				keywords.add(k.toLowerCase());
			}
		}
        // Event code 2 asks listeners to filter again; nothing is reloaded.
        notifyListeners(2, 0, 0);
	}
	
	/**
	 * 设置查询参数
	 */
	public void setQuery(String searchName, boolean force){
		if (!query.keyword.equals(searchName) || force) {
			query.page = 1;
			query.keyword = searchName;
			reload();
		}
	}
	
	/**
	 * 加载下一页
	 */
	public void loadNextPage() {
		// Example: in state 4 with query.page 2, the page becomes 3 and a task for it starts; its
		// members are appended to those already held.
		if (4 == state) {
			query.page++;
			startLoad();
		}
	}
	
	/**
	 * 重新加载
	 */
	public void reload() {
		// Clearing before page 1 loads matters because onResult appends rather than replaces.
		cancelWorker();
		synchronized (members) {
			members.clear();
		}
		query.page = 1;
		startLoad();
	}
	
	/**
	 * 获取过滤后的会员Card列表
	 */
	public ArrayList<MemberInfo2> getFilteredMembers(){
		ArrayList<MemberInfo2> ret = new ArrayList<MemberInfo2>();
		// In state 1 the first load starts and an empty list comes back; in any other state the
		// held members are filtered by the current keywords.
		if (1 == state) {
			startLoad();
		} else {
			synchronized (members) {
				for (int i = 0; i < members.size(); i++) {
					MemberInfo2 item = members.get(i);
					if (item.matchesKeywords(keywords)) {
						ret.add(item);
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * 获取当前工作状态
	 */
	public int getState() {
		return state;
	}

	/**
	 * 启动读取
	 */
	private void startLoad() {
		cancelWorker();
		state = 2;
		cancelled = false;
		// The task is given the QueryState object itself, which carries page and keyword.
		worker = new MemberListTask(context,this, query);
		worker.start();
	}
	
	/**
	 * 终止读取
	 */
	private void cancelWorker() {
		if (null != worker) {
			// A running task is waited for with join, which blocks the caller; an interrupt is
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
	public void onResult(Result result, ArrayList<MemberInfo2> members, int page) {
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
			// Compares the page the answer reports with the loader's page: both 2 gives state 5,
			// while query.page 3 with an answer for page 2 gives 4.
			if (query.page == page) {
				state = 5;
			} else {
				state = 4;
			}
			synchronized (this.members) {
				// Appended, so members from earlier pages stay until reload clears them; the
				// parameter shadows the field, hence this.members.
				this.members.addAll(members);
			}
			break;
		}
		case 232:
			state = 11;
			break;
		default:
			break;
		}
		// arg2 is the state just set and obj the Result.
		notifyListeners(4, state, result);
		worker = null;
	}
	/********************************************************************
	 * 比较子
	 */
	private final Comparator<MemberInfo2> nameComparator = new Comparator<MemberInfo2>() {
		private final Collator collator = Collator.getInstance();
		@Override
		public int compare(MemberInfo2 object1, MemberInfo2 object2) {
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
