/*
 * Loads order records page by page through OrderListTask, sending page, sort order and page size,
 * and appends each page to one list that is filtered locally by keywords. It also keeps the total
 * count and total amount from the latest successful answer. onResult accepts an answer only when
 * it runs on the thread stored in worker, so an answer from a task that was replaced or let go by
 * reset leaves nothing behind. Listeners get Handler messages with arg1 1 for start, 2 for a
 * keyword change or reset, and 4 with the new state for a result.
 */
package com.taltafen.mini.business.loader;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.taltafen.mini.business.a.b.CarOrderItem;
import com.taltafen.mini.business.request.OrderListTask;
import com.taltafen.mini.main.http.Result;

import java.util.ArrayList;

public class PagedRecordLoader implements OrderListTask.Callback {

	/**
	 * 查询器状态值，1开始访问，2加载中
	 */
	private int state = 1;
	
	/**
	 * Sort code passed to each OrderListTask; setSortOrder takes effect at the next startLoad.
	 */
	private int sortOrder;
    
	/**
	 * 记录列表
	 */
	private ArrayList<CarOrderItem> records = new ArrayList<CarOrderItem>();
	
	/**
	 * 终止读取标志
	 */
	private boolean cancelled = false;
	
	/**
	 * 记录列表工作线程
	 */
	private volatile OrderListTask worker = null;

	/**
	 * 记录总数
	 */
	private int totalCount = 0;

	/**
	 * 总金额
	 */
	private double totalAmount = 0;
	/**
	 * 工作者监听器
	 */
	public class Listener {
		Handler handler;
		int what;
	}
	/**
	 * Every access locks this list, so adding, removing and notifying do not interleave.
	 */
	private ArrayList<Listener> listeners = new ArrayList<Listener>();
	
	/**
	 * 搜索关键词
	 */
	private ArrayList<String> keywords = new ArrayList<String>();

	//当前第几页
	private int page = 1;
	//列表的长度
	private int pageSize = 20;
	/**
	 * 全局上下文
	 */
	private final Context context;
	
	/**
	 * 构造函数，初始化
	 */
	public PagedRecordLoader(Context context) {
		this.context = context;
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
	 * ConcurrentModificationException.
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
	 * 终止线程
	 */
	public void cancel() {
		// Only sets the flag; the running task and its callback go on, and startLoad sets the flag
		// back to false.
		cancelled = true;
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
        // Event code 2 asks listeners to filter again; no request is made.
        notifyListeners(2, 0, 0);
	}
	
	/**
	 * 设置每页的数量
	 * @param number
	 */
	public void setPageSize(int number){
		// Applies from the next startLoad; a task already running keeps the size it was built
		// with.
		pageSize = number;
	}
	
    public void setSortOrder(int sortOrder){
         this.sortOrder = sortOrder;

    }
	/**
	 * 加载下一页
	 */
	public void loadNextPage() {
		// Example: in state 4 with page 2, page becomes 3 and a task for page 3 starts; its
		// records are appended.
		if (4 == state) {
			page++;
			startLoad();
		}
	}
	
	/**
	 * 重新加载
	 */
	public void reset() {
		// Records are cleared and page and state return to 1, so the next getRecords call starts
		// again from page 1. A task still running is let go, and its result is ignored.
		synchronized (records) {
			records.clear();
		}
		worker = null;
		page = 1;
		state = 1;
		notifyListeners(2, 0, 0);
	}
	
	/**
	 * 获取记录列表
	 */
	public ArrayList<CarOrderItem> getRecords(){
		ArrayList<CarOrderItem> ret = new ArrayList<CarOrderItem>();
		// In state 1, which reset also sets, the load starts from the current page and an empty
		// list is returned.
		if (1 == state) {
			startLoad();
		} else {
			synchronized (records) {
				for (int i = 0; i < records.size(); i++) {
					CarOrderItem item = records.get(i);
					if (item.matchesKeywords(keywords)) {
						ret.add(item);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * 获取总金额
	 */
	public double getTotalAmount(){
		return totalAmount;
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
		// Page, sortOrder and pageSize are ints passed by value, so changes made after this call
		// do not reach this task.
		worker = new OrderListTask(context, this, page, sortOrder,pageSize);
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
	public void onResult(Result result, ArrayList<CarOrderItem> records, int requestPage, int totalCount,double totalAmount) {
		// The check passes only when onResult runs on the thread object held in worker; after
		// reset or a newer startLoad the answer is dropped without changing state or notifying.
		// worker is volatile so this thread sees the latest assignment.
		if (Thread.currentThread() != worker) {
			return;
		}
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
                // A requestPage equal to page gives 5; for example, loader page 1 with an answer
                // for page 1 gives 5, and a mismatch gives 4.
                if (page == requestPage) {
                    state = 5;
                } else {
                    state = 4;
                }
                synchronized (this.records) {
                    // Totals are replaced by the latest answer, not summed, while records are
                    // appended.
                    this.totalCount = totalCount;
                    this.totalAmount = totalAmount;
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
		// arg2 is the state just set and obj the Result.
		notifyListeners(4, state, result);
		// Cleared, as no request is running now.
		worker = null;
	}
}
