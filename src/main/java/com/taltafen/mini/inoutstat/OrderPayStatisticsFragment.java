/*
 * Shows per-pay-type order totals, each with a count and an amount, for a chosen date range, and
 * lets the user drill into one pay type. onAttach sets the default range from DateRangeUtil and
 * wires a PeriodSelector whose selection stores the new range and calls loadStatistics. onShow,
 * onResume and the refresh button call loadStatistics as well. It checks the range, runs a
 * PayTypeListTask and posts the result into the adapter through the list view, merging requests
 * made in the meantime into a single rerun. Tapping a row opens OrderPayDetailFragment inside
 * SmartFragmentActivity with the pay type id, name and formatted dates.
 */
package com.taltafen.mini.inoutstat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.main.ui.activity.SmartFragmentActivity;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.query.model.PayTypeBean2;
import com.taltafen.mini.query.task.PayTypeListTask;
import com.taltafen.mini.util.BaseAsyncTask;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.DateRangeUtil;
import com.taltafen.mini.util.DateUtils;

import org.apache.http.HttpStatus;

import java.util.ArrayList;
import java.util.Calendar;

public class OrderPayStatisticsFragment extends BaseFragment {
	private static final String TAG = OrderPayStatisticsFragment.class.getSimpleName();

	private Context context;
	private Activity activity;
	private ImageButton refreshButton;
	private PeriodSelector datePicker;

	private ListView listView;
	private OrderPayTypeAdapter adapter;

	/**
	 * startTime and endTime hold the current range in the same units DateRangeUtil returns and
	 * DateUtils.formatDate accepts. Both the task query and the detail screen format them as
	 * dates.
	 */
	public long startTime, endTime;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.activity = activity;
		this.context = activity.getApplicationContext();
		adapter = new OrderPayTypeAdapter(context);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.DATE, -6);
		// Until the user picks a period, the range comes from DateRangeUtil.
		startTime = DateRangeUtil.getRangeStart();
		endTime = DateRangeUtil.getRangeEnd();

		datePicker = new PeriodSelector(this.activity, new BaseAsyncTask() {
			@Override
			public void onSelect(Object[] data) {
				// A selection only counts when it carries at least two values, used as start and
				// end, each cast to Long.
				if (data.length > 1) {
					startTime = (Long) data[0];
					endTime = (Long) data[1];

					loadStatistics();
                }
			}
		});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_order_paytype_statistics, container, false);
		initViews(view);

		viewCreated = true;
		if (visible) {
			onShow();
		}

		return view;
	}

	@Override
	public void onShow() {
		super.onShow();

		if (viewCreated) {
			loadStatistics();
		}
	}

	@Override
	public void onHide() {
		super.onHide();
	}

	private void initViews(View view) {
		// The selector attaches itself to the date area of this layout, so initViews must run
		// after onAttach has created it.
		datePicker.bindViews(view.findViewById(R.id.select_date_area_view));
		
		ActionBar actionBar = (ActionBar) view.findViewById(R.id.action_bar);
		actionBar.leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				if (activity != null) {
					activity.finish();
					activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				}
			}
		});
		refreshButton = actionBar.addRightImageButton(R.drawable.ic_action_refresh, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadStatistics();
			}
		});

		listView = (ListView) view.findViewById(android.R.id.list);
		TextView emptyView = (TextView) view.findViewById(R.id.list_empty_view);
		listView.setEmptyView(emptyView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is checked against getCount, which is 0 before any items are set.
				if (adapter != null && position < adapter.getCount()) {
					PayTypeBean2 pay = adapter.getItems().get(position);
					if (pay != null) {
						Intent intent = new Intent(activity, SmartFragmentActivity.class);
						intent.putExtra("extra_fragment_class_name", OrderPayDetailFragment.class.getName());
						// The nested Bundle and its keys ("id", "name", "startTime", "endTime")
						// are exactly what OrderPayDetailFragment.onAttach reads.
						final Bundle bundle = new Bundle();
						bundle.putLong("id",pay.id);
						bundle.putString("name",pay.name);
						bundle.putString("startTime", DateUtils.formatDate(startTime));
						bundle.putString("endTime", DateUtils.formatDate(endTime));
						intent.putExtra("bundle", bundle);
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				}
			}
		});
	}


	@Override
	public void onResume() {
		super.onResume();

		onShow();
	}


	private PayTypeListTask loadTask;
	private boolean queryPending;

	private void loadStatistics() {
		// A range that ends before it starts, or an end of zero or less, is rejected with a toast
		// and sends no request.
		if (endTime < startTime || endTime <= 0) {
			CommonUtils.showToast(context, "时间区间选择错误");
			return;
		}

		// While a request is in flight, a further load, such as one from a new date selection, runs
		// once its result has been handled.
		if (loadTask == null) {
			loadTask = new PayTypeListTask(context,
					new PayTypeListTask.Callback() {
						@Override
						public void onStart() {
							listView.post(new Runnable() {
								@Override
								public void run() {
									if (refreshButton != null) {
										refreshButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_circle));
									}
								}
							});
						}

						@Override
						public void onResult(final com.taltafen.mini.main.http.Result result, final ArrayList<PayTypeBean2> payTypes) {
							// The task reference is released before the UI work is posted, so the
							// replay of a pending request below can start a fresh task.
							loadTask = null;

							listView.post(new Runnable() {
								@Override
								public void run() {
									if (refreshButton != null) {
										refreshButton.clearAnimation();
									}

									if (result.statusCode == HttpStatus.SC_OK) {
										// The adapter keeps a reference to the returned list, and
										// notifyDataSetChanged redraws the rows from it.
										adapter.setItems(payTypes);
										adapter.notifyDataSetChanged();
									} else {
										result.handleError(activity);
									}
									// However many loads were asked for during one request, they
									// produce a single rerun that uses the latest range. For
									// example, onCreateView and onResume both calling onShow gives
									// one request plus one follow-up.
									if (queryPending) {
										queryPending = false;
										loadStatistics();
									}
								}
							});
						}
					}, com.taltafen.mini.util.DateUtils.formatDate(startTime), com.taltafen.mini.util.DateUtils.formatDate(endTime));
			loadTask.start();
		} else {
			queryPending = true;
		}
	}
}
