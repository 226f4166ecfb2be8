/*
 * Recharges a member card, or refunds money from it, depending on the intent's "action_value": 1
 * takes the recharge path and any other value takes the refund path. onAttach unpacks a MemberData
 * from the "extra_data" bytes and keeps its remaining amount as the refund limit. Each onShow
 * reloads pay types and selects the first one when none is shown yet, and PayTypeDialog lets the
 * user pick another. onClick checks the amount, the gift and the pay type, shows a loading dialog
 * and starts RechargeTask or RefundMoneyTask. The callback finishes the activity with RESULT_OK on
 * status 200 and otherwise passes the result to handleError. The payTypes list is shared with the
 * dialog, which waits for a local "action_paytype_loaded" broadcast while the list is empty.
 */
package com.taltafen.mini.business.ui.member;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.StatusMessages;
import com.taltafen.mini.business.a.b.MemberData;
import com.taltafen.mini.business.a.b.PayItem;
import com.taltafen.mini.business.request.RechargeTask;
import com.taltafen.mini.business.request.RefundMoneyTask;
import com.taltafen.mini.business.ui.activity.PayTypeAdapter;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.main.ui.widget.LoadingDialog;
import com.taltafen.mini.model.PayTypeBean;
import com.taltafen.mini.model.PayTypeListBean;
import com.taltafen.mini.response.ResponseRechargeMoney;
import com.taltafen.mini.response.ResponseRefundMoney;
import com.taltafen.mini.util.BaseAsyncTask;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.JsonHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class RechargeFragment2 extends BaseFragment implements View.OnClickListener {

	// Tag for class.
	private static final String TAG = RechargeFragment2.class.getSimpleName();

	// Context.
	private Context context;
	private Activity activity;

	// Views.
	private Button submitButton;
	private TextView cardNumView;
	private TextView payTypeView;
	private EditText remainingInput;
	private EditText remarkInput;
	private EditText giveInput;
	private LoadingDialog loadingDialog;
	private LinearLayout giveContainer;


	// Action type.	充值/会员退款: 1,2
	private int actionType;

	// Data to send.
	private MemberData rechargeInfo = new MemberData();
	// Card balance as received, used as the refund limit.
	private double balance;
	/**
	 * Replaced only by selectPayType. Submit refuses to continue while this bean's name is empty.
	 */
	private PayTypeBean selectedPayType = new PayTypeBean();

	// List for card to pay.
	private ArrayList<PayTypeBean> payTypes = new ArrayList<>();

	//充值随赠
	private double giveAmount;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Assign activity.
		this.activity = activity;
		context = activity.getApplicationContext();

		// Get initial data from activity.
		Intent intent = activity.getIntent();
		// When the extra is missing, actionType defaults to 1, the recharge path.
		if(intent != null) {
			// Action type.
			actionType = intent.getIntExtra("action_value", 1);
			// Recharge info as extra data.
			byte[] byteData = intent.getByteArrayExtra("extra_data");
			Parcel parcel  = Parcel.obtain();
			// unmarshall leaves the read position at the end of the data. It must be reset to 0
			// before readFromParcel, or the fields read back empty.
			parcel.unmarshall(byteData, 0, byteData.length);
			parcel.setDataPosition(0);
			// The bytes must hold a MemberData written in the field order readFromParcel expects.
			rechargeInfo.readFromParcel(parcel);
			// The starting amount is copied out because rechargeInfo.remaining is later
			// overwritten with the typed amount, while balance must stay the refund limit.
			balance = rechargeInfo.remaining;
			// The parcel is recycled only after readFromParcel has copied every field out of it.
			parcel.recycle();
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
		View view = inflater.inflate(R.layout.fragment_vip_balance_recharge, container, false);

		// Intialize views.
		initViews(view);

		viewCreated = true;
		if(visible)
			onShow();
		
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
		
		// The pay type request runs on every show. The auto-select in loadPayTypes keeps an
		// existing choice.
		if(viewCreated) {
			// Load pay types.
			loadPayTypes();
		}
	}
	
	@Override
	public void onHide() {
		super.onHide();
	}
	
	/**
	 * Initialize views and bind data.
	 * @param view
	 */
	private void initViews(View view) {
		ActionBar actionBar = (ActionBar) view.findViewById(R.id.action_bar);
		actionBar.leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				if (activity != null) {
					// Back also reports RESULT_OK, through the stored activity field, before the
					// activity from getActivity is finished.
					RechargeFragment2.this.activity.setResult(Activity.RESULT_OK);
					activity.finish();
					activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				}
			}
		});

		// Init pay type view.
		payTypeView = (TextView) view.findViewById(R.id.pay_type);
		// Init remaining input.
		remainingInput = (EditText) view.findViewById(R.id.remaining);

		// Init give input.
		giveInput = (EditText) view.findViewById(R.id.et_give);

		// Init remark input.
		remarkInput = (EditText) view.findViewById(R.id.remark);

		// Init card number.
		cardNumView = (TextView) view.findViewById(R.id.card_num);
		cardNumView.setText(String.valueOf(rechargeInfo.cardNum));

		// Init pay type selection button.
		view.findViewById(R.id.pay_type_container).setOnClickListener(this);

		// Init submit button.
		submitButton = (Button) view.findViewById(R.id.btn_submit);
		submitButton.setOnClickListener(this);

		giveContainer = (LinearLayout)view.findViewById(R.id.ll_give);

		// Init with action type.
		if(actionType == 2) {		// Refund.
			// Hide give input.
			giveContainer.setVisibility(View.GONE);

			// Change action bar title.
			actionBar.titleView.setText("会员退款");
			// Change remaining text.
			((TextView)view.findViewById(R.id.remaining_tv)).setText("退款金额");
			// Change submit button text.
			submitButton.setText("确认退款");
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

	@Override
	public void onClick(View v) {
		if(v == null) {
			return;
		}
		
		switch(v.getId()) {

			case R.id.btn_submit:	// Submit.

				// Get data from input views.
				double remaining = 0;
				try {
					// If parsing fails, a mode-specific toast is shown and the switch stops, so
					// nothing is sent.
					remaining = CommonUtils.parseNumber(remainingInput.getText().toString());
				}
				catch (Exception e) {
					if(actionType == 1) {
						CommonUtils.showToast(context, "充值金额填写错误！");
					}
					else {
						CommonUtils.showToast(context, "退款金额填写错误！");
					}
					break;
				}

				// Check remaining.
				if(remaining <= 0 && actionType != 1) {
					// action is not "vip recharge" and remaining == 0 => failed.
					CommonUtils.showToast(context, "退款金额不能为0！");
					break;
				}

				/**
				 * 取出随赠金额
				 */
				try {
					// The gift is parsed in both modes, even when its row is hidden for refunds.
					giveAmount = CommonUtils.parseNumber(giveInput.getText().toString());
				} catch (ParseException e) {
					e.printStackTrace();
					CommonUtils.showToast(context, "赠送金额填写错误！");
					break;
				}

				// A negative gift is refused.
				if (giveAmount < 0) {
					CommonUtils.showToast(context, "赠送金额不能小于0！");
					break;
				}

				// 充值金额和随赠金额都为0 -->
				if (remaining == 0 && giveAmount == 0) {
					// Refunds of 0 were already stopped above, so this catches a recharge where
					// both amounts are 0. A recharge of 0 with a gift of 50 still passes.
					CommonUtils.showToast(context, "充值金额不能为0！");
					break;
				}

				// Check remaining (must NOT be greater than existing balance).
				if(remaining > balance && actionType != 1) {
					// action isn't "vip recharge" and remaining is too great => failed.
					CommonUtils.showToast(context, "退款金额不能超过剩余金额！");
					// With a balance of 100, a refund of 120 is refused and a refund of exactly
					// 100 passes.
					break;
				}

				// Assign valid data.
				rechargeInfo.remaining = remaining;
				// The values are stored before the pay type check. If that check fails, the next
				// submit overwrites them anyway.
				rechargeInfo.remark = remarkInput.getText().toString();

				// Check pay type (MUST be selected before).
				if(TextUtils.isEmpty(selectedPayType.getName())) {
					CommonUtils.showToast(context, "付款方式不能为空！");
					break;
				}

				// Show loading.
				showLoading();

				// Determine action.
				if(actionType == 1) {// Recharge.
					// showLoading runs first, and only the task callback calls hideLoading.
					submitRecharge();
				}
				else {// Refund.
					submitRefund();
				}
				break;
				
			case R.id.pay_type_container:
				// The dialog is built even while the activity is finishing, but it is shown only
				// when the activity is not.
				PayTypeDialog dialog = new PayTypeDialog(activity);
				if(!activity.isFinishing()) {
					dialog.show();
				}
				break;
				
			default:
				break;
		}
	}

	private void loadPayTypes() {
		// Fetch pay type list.
		CardRepository.fetchCards(new BaseAsyncTask<Result>() {
			@Override
			public void onPrepare(Object obj) {
				super.onPrepare(obj);
			}

			@Override
			public void onResult(Result... results) {
				// Only the first result is used, and a null result is ignored without a message.
				Result result = results[0];

				if (result != null) {
					if(result.isSuccess()) {
						// Feed pay types to adapter.
						List<PayTypeBean> items = JsonHelper.getGson().fromJson(result.summary, PayTypeListBean.class).getPay_type_list();
						// The list is cleared and refilled rather than replaced, so anything
						// holding this same payTypes reference sees the new items.
						payTypes.clear();
						payTypes.addAll(items);

						// Check if exist at least one pay type and select it.
						if (payTypes.size() > 0) {
							PayTypeBean payType = payTypes.get(0);
							// The first pay type is selected only while the label is empty, so a
							// reload on a later onShow keeps the user's choice.
							if (payType != null && TextUtils.isEmpty(payTypeView.getText().toString())) {
								selectPayType(payType);
							}
						}
						// Notify through local broadcast.
						LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("action_paytype_loaded"));
					}
					else {		// Failed!
						// Show error message.
						CommonUtils.showToast(context, StatusMessages.getStatusMessage(context, result.statusCode));
					}

				}
			}
		});
	}

	/**
	 * Updates both the bean that submit reads and the label that the auto-select check looks at.
	 */
	private void selectPayType(PayTypeBean payType) {
		// Assign select.
		selectedPayType = payType;

		payTypeView.setText(payType.getName());
	}

	/**
	 * Non-null while a recharge request is pending. submitRecharge ignores further calls until the
	 * callback clears it.
	 */
	private RechargeTask rechargeTask = null;

	/**
	 * Recharge the card with remaining.
	 */
	private void submitRecharge() {
		if (rechargeTask == null) {
			// The amounts are sent as double strings: 100 becomes "100.0", and the gift string is
			// built the same way through concatenation.
			rechargeTask = new RechargeTask(getActivity(), new RechargeTask.Callback() {

				@Override
				public void onStart() {

				}

				@Override
				public void onResult(final Result result, final ResponseRechargeMoney summary) {
					// The task is cleared first, so a later submit can start again even if the
					// activity has gone.
					rechargeTask = null;

					Activity activity = RechargeFragment2.this.getActivity();
					if (activity == null || activity.isFinishing()) {
						return;
					}

					// Switches to the UI thread before touching the loading dialog, toasts and the
					// activity.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideLoading();
							// Only status 200 counts as success. Every other code goes to
							// handleError and leaves the screen open.
							if (result.statusCode == 200) {
								CommonUtils.showToast(context, "充值成功!");
								RechargeFragment2.this.activity.setResult(Activity.RESULT_OK);
								RechargeFragment2.this.activity.finish();
								RechargeFragment2.this.activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
							} else {
								result.handleError(RechargeFragment2.this.activity);
							}
						}
					});

				}
			}, rechargeInfo.cardNum, String.valueOf(rechargeInfo.remaining), "" + this.giveAmount, String.valueOf(selectedPayType.getInter_id())
					, "" + selectedPayType.getRaw_id(), rechargeInfo.remark);
			rechargeTask.start();
		}
	}

	/**
	 * Works like rechargeTask but for refunds. It is non-null while a refund is pending.
	 */
	private RefundMoneyTask refundTask = null;

	private void submitRefund() {
		if (refundTask == null) {
			// The refund call sends the card, the amount and the pay type ids, but no gift and no
			// remark.
			refundTask = new RefundMoneyTask(getActivity(), new RefundMoneyTask.RefundMoneyCallback() {
				@Override
				public void onStart() {

				}

				@Override
				public void onResult(final Result result, ResponseRefundMoney summary) {
					refundTask = null;

					Activity activity = RechargeFragment2.this.getActivity();
					if (activity == null || activity.isFinishing()) {
						return;
					}

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideLoading();
							if (result.statusCode == 200) {
								CommonUtils.showToast(context, "退款成功!");
								RechargeFragment2.this.activity.setResult(Activity.RESULT_OK);
								RechargeFragment2.this.activity.finish();
								RechargeFragment2.this.activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
							} else {
								result.handleError(RechargeFragment2.this.activity);
							}
						}
					});

				}
			}, rechargeInfo.cardNum, String.valueOf(rechargeInfo.remaining), String.valueOf(selectedPayType.getInter_id()), ""+selectedPayType.getRaw_id());
			refundTask.start();
		}
	}

	private void showLoading() {
		// The loading dialog is created once and reused by every later submit.
		if(loadingDialog == null) {
			loadingDialog = new LoadingDialog(activity);
			loadingDialog.setCancelable(true);
		}

		CommonUtils.showDialog(loadingDialog);
	}

	private void hideLoading() {
		CommonUtils.dismissDialog(loadingDialog);
	}

	/**
	 * Lists the shared pay types and sends the tapped one to selectPayType.
	 */
	private class PayTypeDialog extends Dialog implements DialogInterface.OnKeyListener, View.OnClickListener {

		private ArrayList<PayItem> items = new ArrayList<>();

		// Views.
		private ListView listView;

		// Handler for looper.
		final Handler handler = new Handler();

		// Adapter to show.
		private PayTypeAdapter adapter;
		// Receiver.
		private BroadcastReceiver payTypeReceiver;

		public PayTypeDialog(Context context) {
			super(context, R.style.BaseDialog);
			setContentView(R.layout.dialog_pay_type_list);

			// With cancel turned off, the back key closes the dialog only through onKey, while a
			// tap outside still closes it.
			setCancelable(false);
			setCanceledOnTouchOutside(true);
			setOnKeyListener(this);

			// Init adapter.
			adapter = new PayTypeAdapter(RechargeFragment2.this.context);
			// With pay types already loaded, the adapter gets them at once. Otherwise a load
			// starts and a receiver fills the adapter when the loaded broadcast arrives.
			if (payTypes != null && payTypes.size() > 0) {
				adapter.setPayTypes(payTypes);
			} else {
				// Load pay types.
				loadPayTypes();
				payTypeReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						if (payTypes != null && payTypes.size() > 0) {
							adapter.setPayTypes(payTypes);
							adapter.notifyDataSetChanged();
						}
					}
				};
				// The receiver is registered only in this branch, and the dismiss listener set
				// with it unregisters it.
				LocalBroadcastManager.getInstance(RechargeFragment2.this.context).registerReceiver(payTypeReceiver,
						new IntentFilter("action_paytype_loaded"));
				setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						LocalBroadcastManager.getInstance(RechargeFragment2.this.context).unregisterReceiver(payTypeReceiver);
					}
				});
			}

			listView = (ListView) findViewById(R.id.pay_type_list);
			listView.setAdapter(adapter);
			listView.setEmptyView(findViewById(R.id.list_empty_view));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
					// A tap closes the dialog even when no pay type is found at that position.
					PayTypeBean payType = adapter.getPayTypeAt(position);
					if (payType != null) {
						// Select item.
						selectPayType(payType);
					}
					// Dismiss.
					dismiss();
				}
			});

			findViewById(R.id.btn_right).setOnClickListener(this);
		}

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Consume every key event except a released non-back key.
			boolean handled = true;
			// Back down is consumed, back up closes the dialog, other key-up events return false,
			// and every other key-down event is consumed.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismiss();
				} else {
					handled = false;
				}
			}
			return handled;
		}

		@Override
		public void onClick(View v) {
			if(v == null)
				return;

			switch(v.getId()) {
				case R.id.btn_right:
					// Close dialog.
					dismiss();
					break;

				default:
					break;
			}
		}
	}
}
