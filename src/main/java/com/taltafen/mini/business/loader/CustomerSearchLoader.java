/*
 * Runs a customer search for the keyword held in a QueryState on a SearchCustomerTask and keeps
 * the member and car lists from the latest accepted answer. A search starts from refresh, from
 * reload, or from getMembers or getCars while the state is still 1. Each start sends listeners a
 * message with arg1 1, and each accepted answer sends arg1 4 with the new state in arg2 and the
 * Result as obj. The task's callback rebuilds both lists under their own locks, and the getters
 * hand out copies taken under the same locks. An answer is accepted only if the keyword it was
 * started with still equals the current query keyword.
 */
package com.taltafen.mini.business.loader;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.taltafen.mini.business.a.b.CarRecord2;
import com.taltafen.mini.business.a.b.MemberInfo2;
import com.taltafen.mini.business.a.b.QueryState;
import com.taltafen.mini.business.request.SearchCustomerTask;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseSearchCustomer;

import java.util.ArrayList;

/**
 * 顾客搜索器类
 */
public class CustomerSearchLoader {	
	/**
	 * 查询器状态值，1开始访问，2加载中
	 */
	private int state = 1;
	
	/**
	 * 顾客列表
	 */
	private ArrayList<MemberInfo2> members = new ArrayList<MemberInfo2>();
	
	/**
	 * 车辆列表
	 */
	private ArrayList<CarRecord2> cars = new ArrayList<CarRecord2>();
	
	/**
	 * 顾客列表工作线程
	 */
	private SearchCustomerTask worker = null;
	
	/**
	 * 工作者监听器
	 */
	public class Listener {
		/**
		 * The loader posts to this Handler, so the listener's code runs on that handler's thread.
		 */
		Handler handler;
		/**
		 * Goes into Message.what for this listener; the loader's own event code goes into arg1.
		 */
		int what;
	}
	/**
	 * Every access locks this list, so adding, removing and notifying do not interleave.
	 */
	private ArrayList<Listener> listeners = new ArrayList<Listener>();
	
	/**
	 * 查询参数
	 */
	private QueryState query = new QueryState();
	
	/**
	 * Passed to each SearchCustomerTask that startSearch creates.
	 */
	private final Activity activity;

	/**
	 * 构造函数，初始化
	 */
	public CustomerSearchLoader(Activity activity) {
		this.activity = activity;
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
	 * Removes only the first listener registered with this exact Handler instance, compared by
	 * identity. The break right after the removal matters: going on iterating an ArrayList changed
	 * inside a for-each would throw ConcurrentModificationException.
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
				// Example: a listener added with what 7 gets a Message with what 7, arg1 set to
				// the event code (1 start, 4 result), arg2 set to this method's arg1, and obj.
				listener.handler.sendMessage(listener.handler.obtainMessage(listener.what, what, arg1, obj));
			}
		}
	}
	
	/**
	 * 设置查询关键字
	 */
	public void refresh(String kw,boolean forceUpdate){
		// A new search runs only when kw differs from the current keyword or forceUpdate is true;
		// an equal keyword without force leaves the lists and state as they are.
		if (!query.keyword.equals(kw) || forceUpdate) {
			query.keyword = kw;
			reload();
		}
	}
	
	/**
	 * 设置查询参数
	 */
	public void setQuery(QueryState query){
		this.query = query;
	}
	
	/**
	 * 获取查询参数
	 */
	public QueryState getQuery(){
		return query;
	}
	
	/**
	 * 重新加载
	 */
	public void reload() {
		// Emptied before the new search, so getMembers and getCars return empty copies until the
		// answer arrives.
		synchronized (members) {
			members.clear();
		}
		synchronized (cars) {
			cars.clear();
		}
		query.page = 1;
		startSearch();
	}
	
	/**
	 * 获取会员Card列表
	 */
	public ArrayList<MemberInfo2> getMembers(){
		ArrayList<MemberInfo2> ret = new ArrayList<MemberInfo2>();
		// State 1 means nothing was ever requested, so the call starts the first search and
		// returns an empty list. In any other state, including 2 while loading, it returns a copy
		// of what is held; the items are the same objects.
		if (1 == state) {
			startSearch();
		} else {
			synchronized (members) {
				for (int i = 0; i < members.size(); i++) {
					MemberInfo2 item = members.get(i);
					ret.add(item);
				}
			}
		}
		return ret;
	}
	
	/**
	 * 获取车辆列表
	 */
	public ArrayList<CarRecord2> getCars(){
		ArrayList<CarRecord2> ret = new ArrayList<CarRecord2>();
		if (1 == state) {
			startSearch();
		} else {
			synchronized (cars) {
				for (int i = 0; i < cars.size(); i++) {
					CarRecord2 item = cars.get(i);
					ret.add(item);
				}
			}
		}
		return ret;
	}

	/**
	 * 开始搜索
	 */
	private void startSearch() {
		state = 2;
        // Event code 1 goes out before the task is created; obj is a boxed Integer 0.
        notifyListeners(1, 0, 0);//通知系统开始加载
		// Captured at start so onResult can tell whether its answer still belongs to the current
		// query.
		final String keyword = query.keyword;
		worker = new SearchCustomerTask(activity, new SearchCustomerTask.SearchCustomerCallback() {
			@Override
			public void onStart() {
			}
			@Override
			public void onResult(Result result, ResponseSearchCustomer customers) {
				// Results for a keyword that is no longer current are ignored.
				if (!TextUtils.equals(keyword, query.keyword)) {
					return;
				}
				worker = null;
				// Status codes map to states: -1 → 8, 101 → 10, 103 → 7, 200 → 5 on page 1 or 4
				// otherwise, 232 → 11; any other code leaves the state at 2.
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
						// Clearing before filling makes each successful answer replace the member
						// list rather than add to it.
						members.clear();
						for (ResponseSearchCustomer.MemberListBean memberListBean:customers.getMember_list())
						{
							MemberInfo2 memberInfo=new MemberInfo2();
							memberInfo.name=memberListBean.getName();
							memberInfo.phone=memberListBean.getPhonenum();
							memberInfo.cardNum=memberListBean.getCard_num();
							memberInfo.remark=memberListBean.getRemark();
							memberInfo.categoryName=memberListBean.getCategory();
							memberInfo.plateNumber=memberListBean.getBind_car();
							memberInfo.showPlate=true;
							members.add(memberInfo);
						}
					}
					synchronized (cars) {
						// Cars follow the same rule: each answer replaces the list.
						cars.clear();
						for (ResponseSearchCustomer.CarListBean carListBean:customers.getCar_list())
						{
							CarRecord2 carInfo=new CarRecord2();
							carInfo.phone=carListBean.getPhonenum();
							carInfo.plateNumber=carListBean.getPlatenum();
							carInfo.vipName=carListBean.getName();
							carInfo.cardNo=carListBean.getCard_num();
							cars.add(carInfo);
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
				// arg1 is 4 and arg2 the state just set; for example, a 103 status reaches
				// listeners as arg2 7 with the Result as obj.
				notifyListeners(4, state, result);
			}
		}, query.keyword);
        worker.start();
	}
}
