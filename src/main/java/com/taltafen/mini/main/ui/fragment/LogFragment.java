/*
 * Shows the log entries that LogLoader holds in a paged list, and adds a refresh button and a
 * load-more footer. LogLoader reports progress through LogHandler. Each message with what 1
 * carries a loader state in arg1, and updateState turns that state into a spinner, an empty-list
 * text or a list refresh. refreshList copies the loader's current items into the list that the
 * adapter reads. It then updates the title count and shows or hides the footer based on the loader
 * state. Scrolling to the bottom asks the loader for the next page, and the refresh button resets
 * the loader.
 */
package com.taltafen.mini.main.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.main.log.LogLoader;
import com.taltafen.mini.main.http.LogItem;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.main.ui.widget.BottomScrollListener;

import java.util.ArrayList;
import java.util.List;

public class LogFragment extends BaseFragment {
	@SuppressWarnings("unused")
	private static final String TAG = LogFragment.class.getSimpleName();

	private Context context;
	private Activity activity;

	private ActionBar actionBar;
	private ImageButton refreshButton;

	private ReportAdapter logAdapter;
	private LogLoader logManager;

	private TextView emptyView;
	private ListView listView;

	/**
	 * The adapter reads from this list. refreshList changes it in place with clear and addAll, so
	 * the adapter keeps pointing at the same instance.
	 */
	private List<LogItem> logItems = new ArrayList<LogItem>();

	private View loadMoreView;

	/**
	 * The Handler binds to the looper of the thread that creates the fragment, and updateState
	 * runs on that thread.
	 */
	final LogHandler handler = new LogHandler();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.activity = activity;
		this.context = activity.getApplicationContext();

		// The adapter is built before any view exists, so initViews can attach it to the ListView
		// once the layout is inflated.
		logAdapter = new ReportAdapter(this.activity, logItems,
				R.layout.list_item_sys_log);

		logManager = new LogLoader(this.activity);
		// The handler only acts on messages whose what is 1. Every other value is ignored.
		logManager.addListener(handler, 1);

		// Because visible is set here, the first onCreateView calls onShow at once and fills the
		// list.
		visible = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_log, container,
				false);

		initViews(rootView);

		// This flag has to be true before onShow runs, because onShow only refreshes the list when
		// the views exist.
		viewCreated = true;

		if (visible) {
			onShow();
		}

		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Clearing the flag makes later onShow calls skip refreshList while the view references
		// are stale.
		viewCreated = false;
		super.onDestroyView();
	}

	@Override
	public void onShow() {
		super.onShow();

		if (viewCreated) {
			refreshList();
		}
	}

	private void refreshList() {
		ArrayList<LogItem> logs = logManager.getLogItems();
		logItems.clear();
		logItems.addAll(logs);

		logAdapter.notifyDataSetChanged();

		// A count of 0 leaves the title as it was. A count of 12 sets it to the title text
		// followed by 12 in brackets.
		if (logManager.getTotalCount() != 0) {
			actionBar.titleView.setText("系统日志（" + logManager.getTotalCount()
					+ "）");
		}

		try {
			// The footer is removed first, so the addFooterView below can never add it a second
			// time.
			listView.removeFooterView(loadMoreView);

			// state 5: nothing more to load
			if (logManager.getState() != 5) {
				listView.addFooterView(loadMoreView);
			}

		} catch (Exception e) {
		}
	}

	@Override
	public void onHide() {
		super.onHide();
	}

	private void initViews(View root) {
		actionBar = (ActionBar) root.findViewById(R.id.action_bar);

		actionBar.leftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Activity activity = getActivity();

				if (activity != null) {
					activity.finish();
					activity.overridePendingTransition(R.anim.in_from_left,
							R.anim.out_to_right);
				}
			}
		});

		refreshButton = actionBar.addRightImageButton(
				R.drawable.ic_action_refresh, new OnClickListener() {

					@Override
					public void onClick(View v) {
						requestRefresh();
					}
				});

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer is inflated with no parent so that it can be handed to addFooterView.
		loadMoreView = inflater.inflate(R.layout.view_load_more, null);

		listView = (ListView) root.findViewById(android.R.id.list);

		emptyView = (TextView) root.findViewById(R.id.list_empty_view);
		// The ListView shows emptyView whenever the adapter is empty. updateState changes that
		// view's text while loading and when loading ends.
		listView.setEmptyView(emptyView);

		listView.setAdapter(logAdapter);

		BottomScrollListener scrollListener = new BottomScrollListener();
		listView.setOnScrollListener(scrollListener);

		scrollListener.setLoadMoreListener(new BottomScrollListener.LoadMoreListener() {

			@Override
			public void onLoadMore() {
				// Bottom-of-list scrolls ask for another page only while the loader is not in
				// state 5.
				if (5 != logManager.getState()) {
					logManager.loadNextPage();
				}
			}
		});

	}

	/**
	 * The list itself is not touched here. It changes only when the loader later reports a new
	 * state through the handler.
	 */
	private void requestRefresh() {
		logManager.reset();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	class LogHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				updateState(msg);
				break;
			default:
				break;
			}
		}

		// msg.arg1 carries the loader state
		private void updateState(Message msg) {
			// State 1 starts the refresh-button spin and the loading text. States 2 and 3 refresh
			// the list. State 4 stops the spin, refreshes, and passes a non-200 Result to
			// handleError.
			switch (msg.arg1) {
			case 1:
				refreshButton.startAnimation(AnimationUtils.loadAnimation(
						context, R.anim.rotate_circle));

				emptyView.setText("正在加载中...");
				break;
			case 2:
			case 3:
				refreshList();
				break;
			case 4:
				refreshButton.clearAnimation();

				emptyView.setText("无");
				refreshList();

				FragmentActivity activity = getActivity();

				// getActivity is null once the fragment is detached, so error handling is skipped
				// in that case.
				if (activity != null && msg.obj instanceof Result) {
					Result result = (Result) msg.obj;

					if (result.statusCode != 200) {
						result.handleError(activity);
					}
				}

				break;
			default:
				break;
			}
		}

	}
}
