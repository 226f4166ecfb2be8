/*
 * Shows the orders of a single day with the order count, the paid total and the average per order.
 * onAttach parses the day from the JSON "extra_data" intent extra into orderInfo and builds an
 * adapter over the shared orders list. onCreateView builds the views; loading starts from onShow
 * once the view exists, and onResume and the refresh button also start it. The search task's
 * callbacks post their UI work through the fragment's Handler, which refills orders and recomputes
 * the totals. Tapping a row opens the order details screen for that row's sequence number.
 */
package com.taltafen.mini.inoutstat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.CarOrderItem;
import com.taltafen.mini.business.ui.activity.OrderDetailsActivity;
import com.taltafen.mini.business.ui.member.WeChatStatisticsFragment;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.query.model.OrderOutputBean;
import com.taltafen.mini.query.task.SearchOrderListTask;
import com.taltafen.mini.response.ResponseSearchOrderList;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.DateUtils;
import com.google.gson.Gson;

import org.apache.http.HttpStatus;

import java.util.ArrayList;
import java.util.List;

public class OrderOutputFragment2 extends BaseFragment implements AdapterView.OnItemClickListener {
	private static final String TAG = WeChatStatisticsFragment.class.getSimpleName();
	private Context context;
	private Activity activity;

	private ImageButton refreshButton;
	private TextView totalCountView;

	private TextView totalPriceView;

	private TextView totalAveragePriceView;

	private ListView listView;
	private TextView emptyView;
	private OrderListAdapter adapter;
	private List<ResponseSearchOrderList.OrderListBean> orders = new ArrayList<>();

	private OrderOutputBean orderInfo;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.activity = activity;
		// The application context drives the search task and the animations. The activity
		// reference is kept for starting screens and reporting errors.
		this.context = activity.getApplicationContext();
		Intent intent = activity.getIntent();
		if (intent != null) {
			String data = intent.getStringExtra("extra_data");
            if(!TextUtils.isEmpty(data))
                orderInfo = new Gson().fromJson(data, OrderOutputBean.class);

			// The adapter is created only when the activity has an intent. It wraps the same
			// orders list that onResult refills in place, so notifyDataSetChanged alone is enough
			// to refresh the rows.
			adapter = new OrderListAdapter(context, orders, R.layout.list_item_order_output_order_list);
		}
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_order_output_order_list, container, false);
		initViews(view);

		// onShow only loads once viewCreated is true, so a show that arrived before the view
		// existed is replayed here when visible is already set.
		viewCreated = true;
		if (visible) {
			onShow();
		}

		return view;
	}

	@Override
	public void onDestroyView() {
		viewCreated = false;
		super.onDestroyView();

	}

	@Override
	public void onShow() {
		super.onShow();

		if (viewCreated) {
			loadOrders();
		}
	}

	@Override
	public void onHide() {
		super.onHide();
	}

	private void initViews(View view) {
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
		// orderInfo.getTimestamp() is in seconds; the title shows that day as a dashed date
		// followed by a fixed suffix.
		actionBar.titleView.setText(DateUtils.formatDateDash(orderInfo.getTimestamp() * 1000L) + " 订单产值详情");

		refreshButton = actionBar.addRightImageButton(R.drawable.ic_action_refresh, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadOrders();
			}
		});

		totalCountView = (TextView) view.findViewById(R.id.total_count);
		totalPriceView = (TextView) view.findViewById(R.id.total_price);
		totalAveragePriceView = (TextView) view.findViewById(R.id.total_average_price);

		listView = (ListView) view.findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		emptyView = (TextView) view.findViewById(R.id.list_empty_view);
		// The empty view starts with a loading message; onResult switches it to the no-records
		// text only when the fetched list is empty.
		emptyView.setText("加载中...");
		listView.setEmptyView(emptyView);
		listView.setAdapter(adapter);
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onResume() {
		super.onResume();

		// Every resume goes through onShow and so asks for a reload, which loadOrders skips while
		// a search is still running.
		onShow();
	}


	private Handler handler = new Handler();
	private SearchOrderListTask loadTask;
	/**
	 * Only one search runs at a time. While loadTask is set, further calls from refresh taps or
	 * resumes are dropped, not queued. The query runs from orderInfo's timestamp to 86400 seconds
	 * (60*60*24) later, passed as strings together with the fixed arguments "102" and 1.
	 */
	private void loadOrders() {
		if (loadTask == null) {
			loadTask = new SearchOrderListTask(context,
					new SearchOrderListTask.Callback() {
						@Override
						public void onStart() {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (refreshButton != null) {
										refreshButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_circle));
									}
								}
							});
						}

						@Override
						public void onResult(final com.taltafen.mini.main.http.Result result, final ResponseSearchOrderList data) {
							// loadTask is cleared in the callback itself, before the posted UI
							// work runs, so a load requested in between can already start a new
							// task.
							loadTask = null;

							handler.post(new Runnable() {
								@Override
								public void run() {
									if (refreshButton != null) {
										refreshButton.clearAnimation();
									}

									// On success the shared list is replaced in place and the
									// adapter notified. Any other status is passed to
									// Result.handleError with the activity.
									if (result.statusCode == HttpStatus.SC_OK) {
										double totalPrice = 0;

										List<ResponseSearchOrderList.OrderListBean> datas = data.getOrder_list();
										orders.clear();
										orders.addAll(datas);
										adapter.notifyDataSetChanged();

										if (orders.size() == 0) {
											emptyView.setText("无记录");
										}

										// Only payments whose pay type is neither PAY_TYPE_GIVE
										// nor PAY_TYPE_COUPON count toward the total. For example,
										// an order paid 80 in another type and 20 by coupon adds
										// 80.
										for (ResponseSearchOrderList.OrderListBean orderInfo : datas) {
											for (ResponseSearchOrderList.OrderListBean.PayOrderListBean payOrderInfo : orderInfo.getPay_order_list()) {
												if (payOrderInfo.getPay_type().getId() != ResponseSearchOrderList.OrderListBean.PayOrderListBean.PAY_TYPE_GIVE && payOrderInfo.getPay_type().getId() != ResponseSearchOrderList.OrderListBean.PayOrderListBean.PAY_TYPE_COUPON) {
													totalPrice += payOrderInfo.getPrice();
												}
											}
										}

										// The count is the number of orders, not payments, and it
										// is also the divisor for the average below.
										totalCountView.setText(String.valueOf(orders.size()));
										totalPriceView.setText("￥" + CommonUtils.formatMoney(totalPrice));
										// The average is the total over the order count, forced to
										// 0 when there are no orders so that 0.0/0 does not show
										// NaN. For example, 300 over 4 orders shows 75.
										totalAveragePriceView.setText("￥" + CommonUtils.formatMoney((orders.size() != 0) ? totalPrice / orders.size() : 0));
									} else {
										result.handleError(activity);
									}
								}
							});
						}
					}, String.valueOf(orderInfo.getTimestamp()), String.valueOf(orderInfo.getTimestamp() + 60 * 60 * 24),
							String.valueOf(102), 1);
			loadTask.start();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(activity, OrderDetailsActivity.class);
		// The seqnum is sent twice: as a Long extra, and inside a marshalled CarOrderItem of
		// state 102.
		intent.putExtra("extra_order_seqnum", Long.valueOf(orders.get(position).getSeqnum()));

		// A CarOrderItem carrying stat 102 and the row's seqnum is written into a pooled Parcel,
		// and its raw bytes become "extra_data". The Parcel is recycled only after marshall() has
		// returned its byte array.
		Parcel source = Parcel.obtain();
		source.setDataPosition(0);
		CarOrderItem orderInfo = new CarOrderItem();
		orderInfo.stat = 102;
		orderInfo.seqnum = orders.get(position).getSeqnum();
		orderInfo.writeToParcel(source);
		intent.putExtra("extra_data", source.marshall());
		source.recycle();
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
}
