/*
 * Loads the car member list on a background QueryCarMemberListTask, caches the members it returns
 * and filters them locally by space-separated keywords. The task reports back through onStart and
 * onResult, which set the integer state and post a message to every registered Handler. Callers
 * then read getState and getFilteredMembers. reload and startLoad first wait for any running task
 * to end, so a new task starts only after the previous one has finished. The members list and the
 * listeners list are each guarded by synchronizing on the list itself.
 */
package com.taltafen.mini.business.loader;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.taltafen.mini.business.a.b.CarMember;
import com.taltafen.mini.business.a.b.QueryState;
import com.taltafen.mini.business.request.QueryCarMemberListTask;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.response.ResponseQueryCarMemberList;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

public class CarMemberLoader implements QueryCarMemberListTask.QueryCarMemberListCallback {

    /**
     * Pairs a Handler with the message code it wants. Each notification reaches it as a message
     * whose what is this value, whose arg1 is the event code and whose arg2 is the extra argument.
     */
    public class MemberListener {
    	Handler		handler;
    	int			what;
	}
	
	private final Context 		context;
	/**
	 * Starts at 1, which makes getFilteredMembers trigger the first load. startLoad sets 2, and
	 * onResult sets 5, 7, 8, 10 or 11 for statuses 200, 103, -1, 101 and 232. Any other status
	 * leaves the state unchanged.
	 */
	private int					state = 1;
	private ArrayList<CarMember> members = new ArrayList<CarMember>();
	private boolean				cancelled = false;
	private QueryCarMemberListTask task = null;
	private ArrayList<MemberListener> listeners = new ArrayList<MemberListener>();
	private ArrayList<String>	keywords = new ArrayList<String>();
	private QueryState			query = new QueryState();
	
	public CarMemberLoader(Context context, String keyword) {
		this.context = context;
		query.keyword = keyword;
	}

	/**
	 * No duplicate check: a Handler added twice receives every notification twice.
	 */
	public void addListener(Handler handler, int what) {
		MemberListener listener = new MemberListener();
		listener.handler = handler;
		listener.what = what;

		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	/**
	 * Removes only the first entry for this Handler, compared by identity. Breaking right after
	 * the removal avoids advancing an iterator whose list has just been changed.
	 */
	public void removeListener(Handler handler) {
		synchronized (listeners) {
		    Iterator<MemberListener> iter = listeners.iterator();

	        while (iter.hasNext()) {
		        MemberListener listener = iter.next();

		        if (listener.handler == handler) {
		            listeners.remove(listener);
		            break;
                }
	        }
		}
	}

	/**
	 * sendMessage queues the message on each Handler's own thread, so listeners handle it there
	 * and not on the thread that triggered the event.
	 */
	private void notifyListeners(int what, int arg1, Object obj) {
		synchronized (listeners) {
			Iterator<MemberListener> iter = listeners.iterator();

			while (iter.hasNext()) {
				MemberListener listener = iter.next();
				listener.handler.sendMessage(listener.handler.obtainMessage(
						listener.what, what, arg1, obj));
			}
		}
	}
	
	/**
	 * set keywords
	 * @param keywords
	 */
	public void setKeywords(String keywords) {
		// Each space-separated word is stored lowercased, so "Red SUV" becomes ["red", "suv"]. An
		// empty or null string leaves no keywords.
		this.keywords.clear();

		if (!TextUtils.isEmpty(keywords)) {
			String[] array = keywords.split(" ");

			for (int i = 0; i < array.length; ++i) {
				this.keywords.add(array[i].toLowerCase());
			}
		}

		// Event code 2 tells listeners to filter again; no reload is started.
		notifyListeners(2, 0, 0);
	}

	/**
	 * set query string
	 * @param query
	 */
	public void setQuery(String query, boolean force) {
		// force reloads even when the keyword is unchanged. With keyword "abc", setQuery("abc",
		// false) does nothing, while setQuery("abc", true) resets to page 1 and reloads.
		if (!this.query.keyword.equals(query) || force) {
			this.query.page = 1;
			this.query.keyword = query;
			reload();
		}
	}
	
	/**
	 * load next member page
	 */
	public void loadNextPage() {
		// Only state 4 advances the page. The states that onResult sets in this class do not
		// include 4.
		if (4 == state) {
		    query.page += 1;
			startLoad();
		}
	}

	/**
	 * reload. 
	 * it will clear all the current members and reload
	 */
	public void reload() {
		// The old task is stopped before the cache is cleared, so a finishing task cannot add its
		// members after the clear.
		stopLoad();

		synchronized (members) {
			members.clear();
		}

		query.page = 1;

		startLoad();
	}

	/**
	 * get member item 
	 * @return member array
	 */
	public ArrayList<CarMember> getFilteredMembers() {
		ArrayList<CarMember> members = new ArrayList<CarMember>();

		// In state 1 this starts a load and returns an empty list. Otherwise it returns a new list
		// with the cached members whose matchesKeywords(keywords) is true.
		if (1 == state) {
			startLoad();
		} else {
			synchronized (this.members) {
				for (int i = 0; i < this.members.size(); i++) {
				    CarMember member = this.members.get(i);

					if (member.matchesKeywords(keywords)) {
						members.add(member);
					}
				}
			}
		}

		return members;
	}

	public int getState() {
		return state;
	}

	/**
	 * cancelled is reset only after stopLoad has waited for the previous task, so the flag that
	 * stopLoad set cannot leak into the new task.
	 */
	private void startLoad() {
		stopLoad();
		state = 2;
		cancelled = false;
		task = new QueryCarMemberListTask(context, this);
		task.start();
	}

	/**
	 * Blocks the caller until the running task ends. If that wait is interrupted, the exception is
	 * swallowed and task is cleared anyway.
	 */
	private void stopLoad() {
		if (null != task && task.isAlive()) {
			cancelled = true;

			try {
				task.join();
			} catch (InterruptedException e) {
			}
		}

		task = null;
	}

	@Override
	public void onStart() {
		notifyListeners(1, 0, 0);
	}

	@Override
	public void onResult(Result result, ResponseQueryCarMemberList response) {
		// Status 200 appends the received members to the cache, and each page adds to what is
		// already there. Event 4 then carries the new state in arg2 and the Result as obj.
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
			state = 5;

			synchronized (members) {
			    for (ResponseQueryCarMemberList.CarMemberListBean item : response.getCar_member_list()) {
			        CarMember member = new CarMember();
			        member.setCar(item.getCar());
			        member.setMember(item.getMember());
			        members.add(member);
                }
			}
			break;
		case 232:
			state = 11;
			break;			
		default:
			break;
		}

		notifyListeners(4, state, result);
		task = null;
	}
	
	/**
	 * Orders members by card number using the default-locale Collator. A null card number sorts
	 * last: if object1's card number is null, the result is 1 even when object2's is also null.
	 */
	private final Comparator<CarMember> comparator = new Comparator<CarMember>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(CarMember object1, CarMember object2) {
            return compareCardNum(object1, object2);
        }

        public int compareCardNum(CarMember object1, CarMember object2) {
            if (object1.getMember().getCard_num() == null) {
                return 1;
            }
            if (object2.getMember().getCard_num() == null) {
                return -1;
            }
            return collator.compare(object1.getMember().getCard_num(),
                object2.getMember().getCard_num());
        }
    };
}
