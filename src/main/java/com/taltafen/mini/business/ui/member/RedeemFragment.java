/*
 * Shows one car member's plate, card number and points, lists the items that can be redeemed, and
 * trades points for an item. The member arrives as JSON in the activity's extra_data extra and is
 * parsed in onAttach, where the adapter over items is also created before initViews attaches it to
 * the grid. Each time the fragment is shown, loadItems reloads the list; a submit click reaches
 * onSubmitClick, which checks points locally, asks for confirmation and calls exchange. A
 * successful exchange subtracts the item's score from the member held here and redraws the header
 * text.
 */
package com.taltafen.mini.business.ui.member;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.CarMember;
import com.taltafen.mini.business.a.b.CheckableItem;
import com.taltafen.mini.business.request.ExchangeMallItemTask;
import com.taltafen.mini.business.request.QueryMallItemListTask;
import com.taltafen.mini.business.ui.activity.CarInfoActivity;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.activity.SmartFragmentActivity;
import com.taltafen.mini.main.ui.dialog.MessageDialog;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.response.ResponseQueryMallItemList;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class RedeemFragment extends BaseFragment implements OnItemClickListener, ProductGridAdapter.ItemClickListener {
	private static final String TAG = RedeemFragment.class.getSimpleName();

	private Activity activity;
	private Context context;
	private ActionBar actionBar;

	/**
	 * Parsed from extra_data; it stays null when the extra is absent or empty.
	 */
	private CarMember carMember;
	private List<CheckableItem> items = new ArrayList<CheckableItem>();
	
	private TextView infoText;
	private GridView listView;
	private ProductGridAdapter adapter;
	
	private ExchangeMallItemTask exchangeRequest;
	private QueryMallItemListTask queryRequest;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.activity = activity;
		context = activity.getApplicationContext();

		Intent intent = activity.getIntent();
		if(intent != null){
			String strCarMember = intent.getStringExtra("extra_data");
			if(!TextUtils.isEmpty(strCarMember)){
				carMember = new Gson().fromJson(strCarMember, CarMember.class);
			}
			
			// Created here, only when the activity has an intent, so that initViews can hand it to
			// the grid.
			adapter = new ProductGridAdapter(getActivity(), items, R.layout.list_item_redeem_list, this);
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
		View view = inflater.inflate(R.layout.fragment_member_redeem, container, false);
		initViews(view);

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
			loadItems();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		onShow();
	}
	
	@Override
	public void onHide() {
		super.onHide();
	}
	
	private void initViews(View v) {
		actionBar = (ActionBar) v.findViewById(R.id.action_bar);
		actionBar.leftButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Activity activity = getActivity();
				if(activity != null){
					activity.finish();
					activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				}
			}
		});

		// Opens RedeemConfigFragment in SmartFragmentActivity; returning here runs onResume and so
		// reloads the list.
		actionBar.addRightTextItem("配置", new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(activity, SmartFragmentActivity.class);
				intent.putExtra("extra_fragment_class_name", RedeemConfigFragment.class.getName());
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				
			}
		});

		listView = (GridView) v.findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		TextView empty = (TextView) v.findViewById(R.id.list_empty_view);
		listView.setEmptyView(empty);
		listView.setAdapter(adapter);
		
		infoText = (TextView) v.findViewById(R.id.content);

		// Tapping the header opens CarInfoActivity with this member's plate number in
		// extra_car_plate.
		v.findViewById(R.id.header).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, CarInfoActivity.class);
				intent.putExtra("extra_car_plate", carMember.getCar().getPlatenum());
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		
		showCarInfo();
	}
	
	/**
	 * Builds HTML that Html.fromHtml renders as three lines through <br/>, with the score inside a
	 * font colour tag; a plate starting with "T", such as T12345, is shown as the label 临牌 instead
	 * of the number.
	 */
	private void showCarInfo(){
		String strInfo = String.format("车牌号码：%s<br/>绑定会员：%s<br/>可用积分：%s",
				carMember.getCar().getPlatenum().startsWith("T") ? "临牌" : carMember.getCar().getPlatenum(), 
				carMember.getMember().getCard_num(),
				"<font color='#FF47EF'>" + carMember.getMember().getScore() + "</font>");
		infoText.setText(Html.fromHtml(strInfo));
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Handles the exchange result on the main thread: 200 shows a success dialog, 500 shows the
	 * not-enough-points dialog, and any other status goes to result.handleError; both dialogs hide
	 * the left button so only the dismiss button remains.
	 */
	private class ExchangeRunnable implements Runnable {
		private final Activity activity;
		private final Result result;
		private int score;

		public ExchangeRunnable(Activity activity, Result result, int score) {
			this.activity = activity;
			this.result = result;
			this.score = score;
		}

		@Override
		public void run() {
			if(result.statusCode == 200){
				final MessageDialog dialog = new MessageDialog(getContext(), "兑换成功");
				dialog.getRightButton().setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.getLeftButton().setVisibility(View.INVISIBLE);
				dialog.show();
				
				// Updates the local score without reloading the member, e.g. 1200 points minus an
				// item costing 300 leaves 900 in the header.
				carMember.getMember().setScore(carMember.getMember().getScore() - score);
				showCarInfo();
			}else if(result.statusCode == 500){
				final MessageDialog dialog = new MessageDialog(getContext(), "积分不足");
				dialog.getRightButton().setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.getLeftButton().setVisibility(View.INVISIBLE);
				dialog.show();
			}else{
				result.handleError(activity);
			}
		}
	}

	/**
	 * score is kept only to deduct it locally after success, while the request sends the item id
	 * and plate number; a call made while exchangeRequest is non-null is ignored.
	 */
	private void exchange(final int itemId, final String plateNum, final int score) {
		if(exchangeRequest == null){
			exchangeRequest = new ExchangeMallItemTask(context, new ExchangeMallItemTask.ExchangeMallItemCallback() {
				@Override
				public void onStart() {
					
				}
				
				@Override
				public void onResult(Result result) {
					// Cleared before the activity check so later exchanges can start even when
					// this result is discarded.
					exchangeRequest = null;
					Activity activity = getActivity();
					if(activity == null || activity.isFinishing()){
						return;
					}
					activity.runOnUiThread(new ExchangeRunnable(activity, result, score));
				}
			}, String.valueOf(itemId), plateNum);
			
			exchangeRequest.start();
		}
	}
	
	private void loadItems() {
		if(queryRequest == null){
			queryRequest = new QueryMallItemListTask(context, new QueryMallItemListTask.QueryMallItemListCallback() {
				@Override
				public void onStart() {
					
				}

				@Override
				public void onResult(Result result, ResponseQueryMallItemList response) {
					queryRequest = null;
					Activity activity = getActivity();
					if(activity == null || activity.isFinishing()){
						return;
					}
					
					activity.runOnUiThread(new LoadRunnable(result, response));
				}
			}, 301);
			// Started with the value 301, the same value RedeemConfigFragment passes for its
			// on-sale list.
			queryRequest.start();
		}
	}

	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		
	}
	
	/**
	 * On status 200 rebuilds items by copying each bean into a new CheckableItem and notifies the
	 * adapter; on any other status the list is left as it was and result.handleError is called.
	 */
	private class LoadRunnable implements Runnable {
		private final Result result;

		public LoadRunnable(Result result, ResponseQueryMallItemList response) {
			this.result = result;
			this.response = response;
		}

		private ResponseQueryMallItemList response;
		
		@Override
		public void run(){
			if(result.statusCode == 200){
				items.clear();
				
				List<ResponseQueryMallItemList.MallItemListBean> list = response.getMall_item_list();
				CheckableItem item;
				for(ResponseQueryMallItemList.MallItemListBean itemBean: list){
					item = new CheckableItem();
					item.setCreate_timestamp(itemBean.getCreate_timestamp());
					item.setDuration(itemBean.getDuration());
					item.setId(itemBean.getId());
					item.setImg_url(itemBean.getImg_url());
					item.setPrice(itemBean.getPrice());
					item.setScore(itemBean.getScore());
					item.setStat(itemBean.getStat());
					item.setTitle(itemBean.getTitle());
					item.setWeight(itemBean.getWeight());
					
					items.add(item);
				}
				
				adapter.notifyDataSetChanged();
			}else{
				result.handleError(activity);
			}
		}
	}

	/**
	 * The local check rejects only an item costing more than the member's points, so equal values
	 * pass: 500 points can redeem an item of score 500. A passing item gets a confirmation dialog
	 * whose right button calls exchange with the item's id, the plate and the item's score.
	 */
	@Override
	public void onSubmitClick(int position) {
		final CheckableItem item = items.get(position);
		if(item.getScore() > carMember.getMember().getScore()){
			final MessageDialog dialog = new MessageDialog(getContext(), "积分不足");
			dialog.getRightButton().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.getLeftButton().setVisibility(View.INVISIBLE);
			dialog.show();
		}else {
			final MessageDialog dialog = new MessageDialog(getContext(), "确定消耗 " + item.getScore() + " 积分兑换【" + item.getTitle() + "】？");
			dialog.getRightButton().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					exchange(item.getId(), carMember.getCar().getPlatenum(), item.getScore());
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

}
