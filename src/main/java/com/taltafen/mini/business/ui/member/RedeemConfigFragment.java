/*
 * Manages the shop items that members redeem with points, split into an off-shelf grid over
 * underItems and an on-sale grid over saleItems, each shown through a ProductGridAdapter. Showing
 * the fragment runs loadUnderList, and its callback fills the off-shelf list and then starts
 * loadSaleList, so the grids refresh in that order. Putting an item online or taking it offline
 * sends a request and, on status 200, moves the same CheckableItem between the lists at the
 * clicked position. Each task field is an in-flight guard, and DeleteItemsDialog deletes checked
 * off-shelf items and then reloads both grids.
 */
package com.taltafen.mini.business.ui.member;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.CheckableItem;
import com.taltafen.mini.business.request.DeleteMallItemsTask;
import com.taltafen.mini.business.request.OfflineMallItemTask;
import com.taltafen.mini.business.request.OnlineMallItemTask;
import com.taltafen.mini.business.request.QueryMallItemListTask;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.activity.SmartFragmentActivity;
import com.taltafen.mini.main.ui.dialog.MessageDialog;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.response.ResponseQueryMallItemList;
import com.taltafen.mini.util.CommonUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class RedeemConfigFragment extends BaseFragment implements OnItemClickListener {
	private static final String TAG = RedeemConfigFragment.class.getSimpleName();

	private Activity activity;
	private Context context;
	private ActionBar actionBar;

	private TextView saleTitle;
	private GridView underList;
	private GridView saleList;

	/**
	 * Both lists are handed to the adapters in initAdapters and afterwards are only cleared,
	 * refilled or edited in place, each change followed by notifyDataSetChanged.
	 */
	private List<CheckableItem> underItems = new ArrayList<CheckableItem>();
	private List<CheckableItem> saleItems = new ArrayList<CheckableItem>();

	private ProductGridAdapter saleAdapter;
	private ProductGridAdapter underAdapter;

	/**
	 * A non-null task means that request is running; the matching method starts nothing new until
	 * the callback sets the field back to null.
	 */
	private OfflineMallItemTask offShelfRequest;
	private OnlineMallItemTask onShelfRequest;
	private QueryMallItemListTask queryUnderRequest;
	private QueryMallItemListTask querySaleRequest;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.activity = activity;
		context = activity.getApplicationContext();

		Intent intent = activity.getIntent();
		if(intent != null){
			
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
		View view = inflater.inflate(R.layout.fragment_member_redeem_config, container, false);
		initViews(view);

		// viewCreated is set before onShow is called so that its guard lets loadUnderList start
		// when the fragment is already visible.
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

	/**
	 * Runs from onCreateView and from every onResume, so coming back to this screen, for example
	 * after adding an item, reloads both grids; the viewCreated check skips loading while there is
	 * no view to fill.
	 */
	@Override
	public void onShow() {
		super.onShow();
		if (viewCreated) {
			loadUnderList();
			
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

		// Opens AddMallItemFragment inside SmartFragmentActivity, passing the fragment's class
		// name in the extra_fragment_class_name extra.
		actionBar.addRightTextItem("添加", new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SmartFragmentActivity.class);
				intent.putExtra("extra_fragment_class_name", AddMallItemFragment.class.getName());
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});

		saleTitle = (TextView) v.findViewById(R.id.sale_title);
		
		// The adapters must exist before the setAdapter calls below, because setAdapter receives
		// whatever the fields hold at that moment.
		initAdapters();
		
		underList = (GridView) v.findViewById(R.id.under_list);
		underList.setOnItemClickListener(this);
		TextView underEmptyView = (TextView) v.findViewById(R.id.under_list_empty_view);
		underList.setEmptyView(underEmptyView);
		underList.setAdapter(underAdapter);
		
		saleList = (GridView) v.findViewById(R.id.sale_list);
		saleList.setOnItemClickListener(this);
		TextView empty = (TextView) v.findViewById(R.id.sale_list_empty_view);
		saleList.setEmptyView(empty);
		saleList.setAdapter(saleAdapter);
		
		// With no off-shelf items the dialog is not opened; otherwise it is built over underItems,
		// so only off-shelf items can be chosen for deletion.
		v.findViewById(R.id.btn_delete).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(underItems.size() == 0){
					return;
				}
				new DeleteItemsDialog(getContext(), underItems).show();
			}
		});
	}
	
	private void initAdapters(){
		// Going online needs confirmation: only the dialog's right button calls onShelf, and the
		// item id is read from underItems when that button is clicked.
		underAdapter = new ProductGridAdapter(getActivity(), underItems, R.layout.list_item_redeem_list_under, new ProductGridAdapter.ItemClickListener() {
			@Override
			public void onSubmitClick(final int position) {
				final MessageDialog dialog = new MessageDialog(getContext(), "商品上线之后，车主即可在微信端进行兑换，确定继续？");
				dialog.getRightButton().setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onShelf(underItems.get(position).getId(), position);
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
		
		// Taking an item offline has no confirmation step; the click goes straight to offShelf.
		saleAdapter = new ProductGridAdapter(getActivity(), saleItems, R.layout.list_item_redeem_list_sale, new ProductGridAdapter.ItemClickListener() {
			@Override
			public void onSubmitClick(int position) {
				offShelf(saleItems.get(position).getId(), position);
			}
		});
		
	}
	
	/**
	 * Sends the offline request for itemId and keeps position so OffShelfRunnable can move that
	 * entry; a second click while a request is running is dropped.
	 */
	private void offShelf(final int itemId, final int position){
		if(offShelfRequest == null){
			offShelfRequest = new OfflineMallItemTask(context, new OfflineMallItemTask.OfflineMallItemCallback() {
				@Override
				public void onStart() {
					
				}

				@Override
				public void onResult(Result result) {
					// Reset before the activity check so the guard is released even when the
					// result is then discarded.
					offShelfRequest = null;
					Activity activity = getActivity();
					if (activity == null || activity.isFinishing()) {
						return;
					}
					
					// Posted with runOnUiThread so the list and view changes happen on the main
					// thread.
					activity.runOnUiThread(new OffShelfRunnable(activity, result, position));
				}
			}, String.valueOf(itemId));
			
			offShelfRequest.start();
		}
	}
	
	private void onShelf(final int itemId, final int position) {
		if(onShelfRequest == null){
			onShelfRequest = new OnlineMallItemTask(context, new OnlineMallItemTask.OnlineMallItemCallback() {
				@Override
				public void onStart() {
					
				}

				@Override
				public void onResult(Result result) {
					onShelfRequest = null;
					Activity activity = getActivity();
					if (activity == null || activity.isFinishing()) {
						return;
					}
					
					activity.runOnUiThread(new OnShelfRunnable(activity, result, position));
				}
			}, String.valueOf(itemId));
			
			onShelfRequest.start();
		}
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
	 * Lists the off-shelf items with check marks and deletes the checked ones in one request;
	 * btn_right confirms, while btn_left and the back key close it.
	 */
	private class DeleteItemsDialog extends Dialog implements android.content.DialogInterface.OnKeyListener, View.OnClickListener {
		private ListView listView;
		private CheckableItemAdapter adapter;
		private List<CheckableItem> selectedItems = new ArrayList<CheckableItem>();

		public DeleteItemsDialog(Context context, List<CheckableItem> items){
			super(context, R.style.BaseDialog);
			
			setContentView(R.layout.dialog_delete_list);
			
			setCancelable(false);
			setCanceledOnTouchOutside(true);
			setOnKeyListener(this);
			
			// Every incoming item is unchecked first so marks from an earlier dialog do not carry
			// over; selectedItems holds the same objects as underItems, so toggling here changes
			// the flags on those shared items.
			selectedItems.clear();

			for(CheckableItem item: items){
				item.setChecked(false);
			}
			
			selectedItems.addAll(items);
			
			adapter = new CheckableItemAdapter(RedeemConfigFragment.this.context, 
					selectedItems, R.layout.list_item_mall_delete);
			listView = (ListView) findViewById(R.id.list);
			listView.setAdapter(adapter);
			
			TextView emptyView = (TextView) findViewById(R.id.list_empty_view);
			// The empty-view text is chosen by whether any items were passed in.
			emptyView.setText(selectedItems.size() == 0 ? "无数据" : "正在刷新中，请稍候");
			listView.setEmptyView(emptyView);
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					adapter.toggleItem(position);
				}
			});
			
			findViewById(R.id.btn_right).setOnClickListener(this);
			findViewById(R.id.btn_left).setOnClickListener(this);
		}
		
		/**
		 * Same guard as the fragment's task fields, but held by this dialog instance.
		 */
		private DeleteMallItemsTask deleteRequest = null;
		
		public void deleteItems(String ids){
			if(deleteRequest == null){
				deleteRequest = new DeleteMallItemsTask(getActivity(), 
						new DeleteMallItemsTask.Callback() {
					@Override
					public void onStart() {
					}
					
					@Override
					public void onResult(final Result result) {
						deleteRequest = null;
						final Activity activity = getActivity();
						if (activity == null || activity.isFinishing()) {
							return;
						}
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// On success the dialog closes and loadUnderList refreshes the
								// off-shelf grid, which in turn reloads the on-sale grid.
								if (result.statusCode == 200) {
									CommonUtils.showToast(activity, "删除成功");

									DeleteItemsDialog.this.dismiss();
									loadUnderList();
								} else {
									result.handleError(activity);
								}
							}
						});
					}
				}, ids);
				
				deleteRequest.start();
			}
		}
		
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				switch (keyCode) {
					case KeyEvent.KEYCODE_BACK: {
						dismiss();
						break;
					}
				default:
					return false;
				}
			}

			return true;
		}

		@Override
		public void onClick(View v) {
			if(v == null){
				return;
			}
			
			switch(v.getId()){
			case R.id.btn_right:{
				// Collects ids of checked items, e.g. checked ids 3 and 7 become the JSON text
				// [3,7] through Gson and go to deleteItems; with none checked a toast asks for at
				// least one and no request is sent.
				List<Integer> ids = new ArrayList<Integer>();
				for(CheckableItem item: selectedItems){
					if(item.isChecked()){
						ids.add(item.getId());
					}
				}
				
				if(ids.size() == 0){
					CommonUtils.showToast(getContext(), "请至少选择一项");
				}else{
					String strIds = new Gson().toJson(ids);
					deleteItems(strIds);
				}
				break;
			}
			
			case R.id.btn_left:{
				dismiss();
				break;
			}
			
			default:break;
			}
		}
		
	}

	/**
	 * Queries with the value 300 for the off-shelf grid, while loadSaleList passes 301.
	 */
	private void loadUnderList() {
		if(queryUnderRequest == null){
			queryUnderRequest = new QueryMallItemListTask(context, new QueryMallItemListTask.QueryMallItemListCallback() {
				@Override
				public void onStart() {
					
				}

				@Override
				public void onResult(Result result, ResponseQueryMallItemList response) {
					queryUnderRequest = null;
					Activity activity = getActivity();
					if(activity == null || activity.isFinishing()){
						return;
					}
					
					activity.runOnUiThread(new LoadUnderListRunnable(result, response));
					// The sale query is started from this callback whatever the status of the
					// off-shelf result, but not when the activity is gone or finishing.
					loadSaleList();
				}
			}, 300);
			queryUnderRequest.start();
		}
	}
	
	private void loadSaleList() {
		if(querySaleRequest == null){
			querySaleRequest = new QueryMallItemListTask(context, new QueryMallItemListTask.QueryMallItemListCallback() {

				@Override
				public void onStart() {
				}

				@Override
				public void onResult(Result result, ResponseQueryMallItemList response) {
					querySaleRequest = null;
					Activity activity = getActivity();
					if(activity == null || activity.isFinishing()){
						return;
					}
					
					activity.runOnUiThread(new LoadSaleListRunnable(result, response));
				}
			}, 301);
			querySaleRequest.start();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}

	/**
	 * On status 200 clears saleItems, copies each MallItemListBean field by field into a new
	 * CheckableItem, notifies saleAdapter and sets the title count, e.g. 4 beans give 出售中商品（4 件）;
	 * any other status goes to result.handleError and leaves the list unchanged.
	 */
	private class LoadSaleListRunnable implements Runnable {
		private final Result result;

		public LoadSaleListRunnable(Result result, ResponseQueryMallItemList response) {
			this.result = result;
			this.response = response;
		}

		private ResponseQueryMallItemList response;
		
		@Override
		public void run() {
			if(result.statusCode == 200){
				saleItems.clear();
				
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
					
					saleItems.add(item);
				}
				
				saleAdapter.notifyDataSetChanged();
				saleTitle.setText("出售中商品（" + saleItems.size() + " 件）");
			}else{
				result.handleError(activity);
			}
		}
		
	}
	
	/**
	 * Same conversion as LoadSaleListRunnable but into underItems; saleTitle is left alone because
	 * it counts only on-sale items.
	 */
	private class LoadUnderListRunnable implements Runnable {
		private final Result result;

		public LoadUnderListRunnable(Result result, ResponseQueryMallItemList response) {
			this.result = result;
			this.response = response;
		}

		private ResponseQueryMallItemList response;

		@Override
		public void run(){
			if(result.statusCode == 200){
				underItems.clear();
				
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
					
					underItems.add(item);
				}
				
				underAdapter.notifyDataSetChanged();
			}else{
				result.handleError(activity);
			}
		}
	}
	
	/**
	 * On status 200 appends the item at position in underItems to saleItems and then removes it
	 * from underItems, so the add reads it before the removal; both adapters are notified and the
	 * title count rises by one, e.g. from 5 to 6.
	 */
	private class OnShelfRunnable implements Runnable {
		private final Activity activity;
		private final Result result;
		private int position;
		
		public OnShelfRunnable(Activity activity, Result result, int position) {
			this.activity = activity;
			this.result = result;
			this.position = position;
		}

		@Override
		public void run() {
			if(result.statusCode == 200){
				CommonUtils.showToast(activity, "上线成功");
				
				saleItems.add(underItems.get(position));
				underItems.remove(position);

				underAdapter.notifyDataSetChanged();
				saleAdapter.notifyDataSetChanged();
				
				saleTitle.setText("出售中商品（" + saleItems.size() + " 件）");
			}else{
				result.handleError(activity);
			}
		}
		
	}
	
	/**
	 * Mirrors OnShelfRunnable: the item at position moves from saleItems to the end of underItems
	 * and the on-sale count drops by one.
	 */
	private class OffShelfRunnable implements Runnable {
		private final Activity activity;
		private final Result result;
		private int position;
		
		public OffShelfRunnable(Activity activity, Result result, int position) {
			this.activity = activity;
			this.result = result;
			this.position = position;
		}

		@Override
		public void run() {
			if(result.statusCode == 200){
				CommonUtils.showToast(activity, "下架成功");
				
				underItems.add(saleItems.get(position));
				saleItems.remove(position);

				underAdapter.notifyDataSetChanged();
				saleAdapter.notifyDataSetChanged();
				
				saleTitle.setText("出售中商品（" + saleItems.size() + " 件）");
			}else{
				result.handleError(activity);
			}
		}
		
	}

}
