/*
 * Loads member records with a WeChatMemberListTask and filters them locally by space-separated
 * keywords. startLoad waits for any running task to end by joining it, sets state 2 and starts a
 * new one. The task reports back through onStart and onResult, and onResult replaces the member
 * list and maps the status code to a new state. Listeners hear of each step through Handler
 * messages whose arg1 is 1 for start, 2 for a keyword change and 4 for a result.
 * getFilteredMembers starts the first load when nothing was requested yet; otherwise it returns
 * the members that match the current keywords.
 */
package com.taltafen.mini.business.loader;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.taltafen.mini.business.a.b.MemberInfo2;
import com.taltafen.mini.business.a.b.QueryState;
import com.taltafen.mini.business.request.WeChatMemberListTask;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseQueryWeChatMemberList;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * 顾客查询器类
 */
public class MemberQueryLoader implements WeChatMemberListTask.Callback {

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
	private WeChatMemberListTask worker = null;
	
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
	public MemberQueryLoader(Context context,String searchName) {
		this.context = context;
		// This initial name is what setQuery compares against when deciding whether to reload.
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
	 * Drops only the first listener with this exact Handler (identity match); the break ends the
	 * loop right after removal, which avoids ConcurrentModificationException.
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
			// Splits on single spaces, so "Li 138" gives the terms "li" and "138", while two
			// spaces in a row leave an empty term between them.
			String[] items = words.split(" ");
			for (String k : items) {
				keywords.add(k.toLowerCase());
			}
		}
        // Event code 2 tells listeners to read getFilteredMembers again; the stored members are
        // unchanged.
        notifyListeners(2, 0, 0);
	}
	
	/**
	 * 设置查询参数
	 */
	public void setQuery(String searchName, boolean force){
		// A reload happens only when the name differs or force is true; page is reset here and
		// again in reload.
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
		// Acts only in state 4, the value onResult sets after a successful answer for a page other
		// than 1; in every other state the call does nothing.
		if (4 == state) {
			query.page++;
			startLoad();
		}
	}
	/**
	 * 重新加载
	 */
	public void reload() {
		// Waiting for the old task first keeps two tasks from running for this loader at once.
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
		if (1 == state) {
			startLoad();
		} else {
			synchronized (members) {
				for (int i = 0; i < members.size(); i++) {
					MemberInfo2 item = members.get(i);
					// Matching is done by MemberInfo2.matchesKeywords against the lower-cased
					// terms.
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
		// The task gets only the context and this loader as its callback.
		worker = new WeChatMemberListTask(context, this);
		worker.start();
	}
	
	/**
	 * 终止读取
	 */
	private void cancelWorker() {
		// If the task thread is still running, the caller blocks in join until it ends. An
		// interrupt ends the wait early and is ignored, and worker is cleared either way.
		if (null != worker) {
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
	public void onResult(Result result, ResponseQueryWeChatMemberList queryMemberInterfaceResponse) {
		// Same mapping as the other loaders: -1 → 8, 101 → 10, 103 → 7, 200 → 5 or 4, 232 → 11;
		// other codes leave state 2.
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
			if (query.page == 1) {
				state = 5;
			} else {
				state = 4;
			}
			synchronized (members) {
				// Each successful answer replaces the list, so results from different pages do not
				// accumulate here.
				members.clear();
				for (ResponseQueryWeChatMemberList.MemberListBean memberListBean:queryMemberInterfaceResponse.getMember_list())
				{
					MemberInfo2 memberInfo=new MemberInfo2();
					memberInfo.cardNum=memberListBean.getCard_num();
					memberInfo.phone=memberListBean.getPhonenum();
					memberInfo.name=memberListBean.getName();
					memberInfo.remark=memberListBean.getRemark();
					members.add(memberInfo);
				}
			}
			break;
		}
		case 232:
			state = 11;
			break;
		default:
			break;
		}
		// Listeners are notified before worker is cleared; arg2 carries the new state.
		notifyListeners(4, state, result);
		worker = null;
	}
	/********************************************************************
	 * 比较子
	 */
	private final Comparator<MemberInfo2> nameComparator = new Comparator<MemberInfo2>() {
		// The default-locale Collator gives a locale-sensitive order of names.
		private final Collator collator = Collator.getInstance();
		@Override
		public int compare(MemberInfo2 object1, MemberInfo2 object2) {
			if (object1.name != null && object2.name != null) {
				return collator.compare(object1.name, object2.name);
			}
			else {
				// A non-null name sorts before a null one: "Bo" against null gives -1, and two
				// null names also give 1.
				return object1.name != null? -1: 1;
			}
		}
	};
}
