/*
 * Edits a seven-character plate number one character per slot, using on-screen province, letter
 * and digit grids, a camera recognition screen or a free-text dialog. The result either starts
 * order creation or goes back to the caller, as chosen by the extra_number_usefor intent extra.
 * onCreate builds the starting text from the intent, or from the stored prefix plus five "_"
 * placeholders, then runs initAdapters before initViews, because the grids are given the adapter
 * fields. Grid taps fill the selected slot, and advanceSlot moves on, submitting after the last
 * slot. gainMode records whether the plate was typed (1) or recognised (2) and picks the analytics
 * event after an order succeeds.
 */
package com.taltafen.mini.business.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltafen.mini.Callback;
import com.taltafen.mini.PermissionHelper;
import com.taltafen.mini.R;
import com.taltafen.mini.business.request.CreateOrderTask;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.widget.LoadingDialog;
import com.taltafen.mini.prefs.SmartPrefs;
import com.taltafen.mini.recog.plate.PlateRecogActivity;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.ProcessGuard;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class PlateNumberActivity extends FragmentActivity {
	private static final String TAG = PlateNumberActivity.class.getSimpleName();

	private Context appContext;
	/**
	 * Province, area letter and five "_" placeholders; onCreate replaces it before the slots are
	 * filled.
	 */
	private String plateNumber = "皖A_____";

	/**
	 * Set to 1 by every keyboard tap and to 2 when a recognition result fills the slots; it can
	 * also come from the extra_gain_mode extra.
	 */
	private int gainMode = 1;
	/**
	 * Read by submitPlate: 1 creates an order, 2 does nothing, and any other value returns the
	 * plate as the activity result.
	 */
	private int numberUseFor;

	private ArrayList<PlateSlot> plateSlots = new ArrayList<>();
	private LetterOzAdapter letterBAdapter;
	private LetterAdapter letterAAdapter;
	private DigitAdapter numberAdapter;
	private ProvinceAdapter provinceAdapter;

	private GridView provinceGrid;
	private LinearLayout numberKeyboard;
	private GridView letterAGrid;
	private GridView letterBGrid;
	private GridView numberGrid;

	private Button submitButton;

	private CreateOrderTask uploadTask;

	private View.OnClickListener slotClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			selectSlot(v);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appContext = this.getApplicationContext();
		// The entry registered here under TAG is removed again in onDestroy.
		ProcessGuard.getInstance(appContext).addEntry(TAG);

		setContentView(R.layout.activity_license_editer);

		Intent intent = getIntent();
		// Without an intent there is nothing to edit, so the activity closes before any view is
		// bound.
		if (intent == null) {
			finish();

			return;
		}

		String defaultProvinceAndCity = SmartPrefs.getString2(appContext,
				"default_plate_num_pre", "皖A");
		// e.g. a stored prefix "皖A" gives "皖A_____"; an extra_plate_number extra replaces the
		// whole string.
		plateNumber = defaultProvinceAndCity + "_____";
		if (intent.hasExtra("extra_plate_number")) {
			plateNumber = intent.getStringExtra("extra_plate_number");
		}

		if (intent.hasExtra("extra_gain_mode")) {
			gainMode = intent.getIntExtra("extra_gain_mode", 1);
		}
		numberUseFor = intent.getIntExtra("extra_number_usefor", 0);

		initAdapters();
		initViews();
	}

	private void initAdapters() {
		numberAdapter = new DigitAdapter(appContext);
		letterAAdapter = new LetterAdapter(appContext);
		letterBAdapter = new LetterOzAdapter(appContext);
		provinceAdapter = new ProvinceAdapter(appContext);
	}

	private void initViews() {
		// ---------- initializes the layout
		numberGrid = (GridView) findViewById(R.id.number_grid);
		numberGrid.setAdapter(numberAdapter);
		numberGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				for (PlateSlot slot : plateSlots) {
					if (slot.slotView.isSelected()) {
						slot.slotView.setText(numberAdapter
								.getDigitAt(position).name);
						advanceSlot();

						break;
					}
				}

			}
		});

		letterAGrid = (GridView) findViewById(R.id.letter_a_grid);
		letterAGrid.setAdapter(letterAAdapter);
		letterAGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				for (PlateSlot slot : plateSlots) {
					if (slot.slotView.isSelected()) {
						slot.slotView.setText(letterAAdapter.getLetterAt(
								position).name);
						advanceSlot();

						break;
					}
				}

			}
		});

		letterBGrid = (GridView) findViewById(R.id.letter_b_grid);
		letterBGrid.setAdapter(letterBAdapter);
		letterBGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				for (PlateSlot slot : plateSlots) {
					if (slot.slotView.isSelected()) {
						slot.slotView.setText(letterBAdapter.getLetterAt(
								position).name);
						advanceSlot();

						break;
					}
				}

			}
		});

		provinceGrid = (GridView) findViewById(R.id.keyboard_province);
		provinceGrid.setAdapter(provinceAdapter);
		provinceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				for (PlateSlot slot : plateSlots) {
					if (slot.slotView.isSelected()) {
						slot.slotView.setText(provinceAdapter.getProvince(
								position).name);
						advanceSlot();

						break;
					}
				}

			}
		});

		numberKeyboard = (LinearLayout) findViewById(R.id.keyboard_number);

		// Seven slots in plate order: province, area (letters only), then five positions that show
		// both the letter and digit grids. This order drives the text fill, advanceSlot and
		// collectPlateText.
		plateSlots.add(new PlateSlot((TextView) findViewById(R.id.textview_province),
				true, false, false));
		plateSlots.add(new PlateSlot((TextView) findViewById(R.id.textview_area),
				false, true, false));
		plateSlots.add(new PlateSlot((TextView) findViewById(R.id.textview_number_1),
				false, true, true));
		plateSlots.add(new PlateSlot((TextView) findViewById(R.id.textview_number_2),
				false, true, true));
		plateSlots.add(new PlateSlot((TextView) findViewById(R.id.textview_number_3),
				false, true, true));
		plateSlots.add(new PlateSlot((TextView) findViewById(R.id.textview_number_4),
				false, true, true));
		plateSlots.add(new PlateSlot((TextView) findViewById(R.id.textview_number_5),
				false, true, true));
		for (int i = 0; i < plateSlots.size(); i++) {
			PlateSlot slot = plateSlots.get(i);
			try {
				// Character i goes to slot i; characters past the seventh are ignored. If the text
				// is shorter, substring throws and the slot keeps its layout text.
				slot.slotView.setText(plateNumber.substring(i, i + 1));
			} catch (Exception e) {
				// ignored
			}
			slot.slotView.setOnClickListener(slotClickListener);
		}

		// Editing starts at the first of the five number positions, skipping the prefilled
		// province and area.
		selectSlot(findViewById(R.id.textview_number_1));

		// ---------- the submit-button
		submitButton = (Button) findViewById(R.id.btn_submit);
		// collectPlateText is empty while any slot shows "_", so an incomplete plate labels the
		// button "临牌" and a complete one "确定". A click submits whatever collectPlateText returns,
		// including "".
		if (TextUtils.isEmpty(collectPlateText()))
			submitButton.setText("临牌");
		else
			submitButton.setText("确定");

		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String plateNumber = collectPlateText();
				submitPlate(plateNumber);
			}
		});

		// ---------- the other-button
		findViewById(R.id.btn_other).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Free-text entry for plates that do not fit the seven slots. It is shown only
				// while the activity is not finishing.
				PlateEditDialog dialog = new PlateEditDialog(
						PlateNumberActivity.this);
				if (!PlateNumberActivity.this.isFinishing())
					dialog.show();
			}
		});

		// ---------- the scan-button
		findViewById(R.id.scan).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Recognition is launched only from the permission callback.
				PermissionHelper.requestCameraPermission(new Callback<Object>() {

					@Override
					public void onResults(Object... noContent) {
						launchPlateRecog();
					}
				});
			}
		});
	}

	private void launchPlateRecog() {
		Intent intent = new Intent(this, PlateRecogActivity.class);
		intent.putExtra("extra_action", 1);

		// Request code 33 is the one matched in onActivityResult.
		startActivityForResult(intent, 33);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 33:

			if (resultCode == RESULT_OK) {
				String plateNumber = data
						.getStringExtra("extra_plate_number");
				if (!TextUtils.isEmpty(plateNumber)) {

					// A result of up to seven characters is spread over the slots, e.g. "皖A12345"
					// fills all seven, while a shorter one leaves the trailing slots as they were.
					// A longer result goes to the edit dialog, and the break skips the label
					// update below.
					if (plateNumber.length() <= 7) {
						gainMode = 2;
						for (int i = 0; i < plateSlots.size(); i++) {
							PlateSlot slot = plateSlots.get(i);
							try {
								slot.slotView.setText(plateNumber.substring(i,
										i + 1));
							} catch (Exception e) {
								// ignored
							}
						}
					} else {
						PlateEditDialog dialog = new PlateEditDialog(
								PlateNumberActivity.this);
						if (!PlateNumberActivity.this.isFinishing()) {
							dialog.setPlateText(plateNumber);
							dialog.show();
						}
						break;
					}
				}

				// Recomputed because the recognised text may have completed the plate or left
				// placeholders in place.
				if (!TextUtils.isEmpty(collectPlateText()))
					submitButton.setText("确定");
				else
					submitButton.setText("临牌");
			}
		}
	}

	/**
	 * Case 2 takes no action, so the screen stays open.
	 */
	private void submitPlate(String plateNumber) {
		switch (numberUseFor) {
		case 1:
			createOrder(plateNumber);
			break;
		case 2:
			break;
		case 3:
		case 4:
			returnResult(plateNumber);
			break;
		default:
			returnResult(plateNumber);
			break;
		}
	}

	private void advanceSlot() {
		// Any keyboard tap marks the plate as typed, even after a recognition fill.
		gainMode = 1;

		for (int i = 0; i < plateSlots.size(); i++) {
			if (plateSlots.get(i).slotView.isSelected()) {
				// A tap while the last slot is selected submits at once, without pressing the
				// submit button.
				if (i != plateSlots.size() - 1) { // it's not the last slot
					selectSlot(plateSlots.get(i + 1).slotView);
				} else {
					String plateNumber = collectPlateText();
					submitPlate(plateNumber);
				}

				break;
			}
		}
	}

	/**
	 * Joins the slot texts in order. Returns "" as soon as a slot holds "_", e.g. "皖A123_5" gives
	 * "".
	 */
	private String collectPlateText() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < plateSlots.size(); i++) {
			String numText = plateSlots.get(i).slotView.getText().toString();
			if ("_".equals(numText)) {
				return "";
			} else {
				sb.append(numText);
			}
		}

		return sb.toString();
	}

	private void returnResult(String number) {
		Intent intent = new Intent();
		intent.putExtra("extra_plate_number", number);
		setResult(RESULT_OK, intent);

		this.finish();
	}

	/**
	 * Selects the slot whose id matches v and deselects all others. Province shows its own grid;
	 * other slots show the number keyboard with each grid VISIBLE or INVISIBLE per the slot flags,
	 * e.g. the area slot hides the digit grid.
	 */
	private void selectSlot(View v) {
		for (PlateSlot slot : plateSlots) {
			if (slot.slotView.getId() == v.getId()) {
				slot.slotView.setSelected(true);
				if (slot.isProvince) {
					provinceGrid.setVisibility(View.VISIBLE);
					numberKeyboard.setVisibility(View.GONE);
				} else {
					provinceGrid.setVisibility(View.GONE);
					numberKeyboard.setVisibility(View.VISIBLE);

					letterAGrid
							.setVisibility(slot.showsLetterGrid ? View.VISIBLE
									: View.INVISIBLE);
					letterBGrid
							.setVisibility(slot.showsLetterGrid ? View.VISIBLE
									: View.INVISIBLE);
					numberGrid
							.setVisibility(slot.showsNumberGrid ? View.VISIBLE
									: View.INVISIBLE);
				}
			} else {
				slot.slotView.setSelected(false);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ProcessGuard.getInstance(appContext).removeEntry(TAG);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	private void createOrder(String plateNumber) {
		// While a task is pending, uploadTask is non-null, so a second submit is ignored; the
		// callback clears the field when a result arrives.
		if (uploadTask == null) {
			final LoadingDialog dialog = new LoadingDialog(this);
			dialog.setCancelable(true);
			CommonUtils.showDialog(dialog);

			uploadTask = new CreateOrderTask(appContext,
					new CreateOrderTask.Callback() {

						@Override
						public void onStart() {
						}

						@Override
						public void onResult(final Result result,
								final Long seqNum) {
							// UI work is posted to mainHandler so it runs on the thread that
							// created the activity.
							mainHandler.post(new Runnable() {

								@Override
								public void run() {
									CommonUtils.dismissDialog(dialog);

									// On status 200 this screen finishes, order details opens with
									// the sequence number, and gainMode selects the analytics
									// event. Any other status goes to result.handleError.
									if (result.statusCode == 200) {
										PlateNumberActivity.this.finish();

										Intent detailsIntent = new Intent(
												PlateNumberActivity.this,
												OrderDetailsActivity.class);
										detailsIntent
												.putExtra(
														"extra_order_seqnum",
														seqNum);
										startActivity(detailsIntent);
										overridePendingTransition(
												R.anim.in_from_right,
												R.anim.out_to_left);

										switch (gainMode) {
										case 1:
											MobclickAgent.onEvent(appContext,
													"count_plate_gain_by_manual");
											break;
										case 2:
											MobclickAgent.onEvent(appContext,
													"count_plate_gain_by_recog");
											break;
										}
									} else {
										result.handleError(PlateNumberActivity.this);
									}
								}
							});

							// Cleared as soon as the result arrives, before the posted Runnable
							// runs, so another submit can start a new task.
							uploadTask = null;
						}
					}, plateNumber);
			uploadTask.start();
		}
	}

	/**
	 * Created while the activity is constructed, so posted work runs on that thread's looper.
	 */
	final Handler mainHandler = new Handler();

	/**
	 * Per-slot flags that selectSlot reads to decide which grids to show.
	 */
	private class PlateSlot {
		TextView slotView;
		Boolean isProvince;
		Boolean showsLetterGrid;
		Boolean showsNumberGrid;

		public PlateSlot(TextView slotView, Boolean isProvince,
				Boolean showsLetterGrid, Boolean showsNumberGrid) {
			this.slotView = slotView;
			this.isProvince = isProvince;
			this.showsLetterGrid = showsLetterGrid;
			this.showsNumberGrid = showsNumberGrid;
		}
	}

	private class PlateEditDialog extends Dialog implements View.OnClickListener {

		private EditText plateEdit;

		public PlateEditDialog(Context context) {
			super(context, R.style.BaseDialog);

			setContentView(R.layout.dialog_edit_plate_number);
			// The back key does not close the dialog, but touching outside it does.
			setCancelable(false);
			setCanceledOnTouchOutside(true);

			plateEdit = (EditText) findViewById(R.id.plate_number);
			findViewById(R.id.btn_left).setOnClickListener(this);
			findViewById(R.id.btn_right).setOnClickListener(this);
		}

		public void setPlateText(String plateText) {
			plateEdit.setText(plateText);
		}

		@Override
		public void onClick(View v) {
			if (v == null)
				return;

			switch (v.getId()) {
			case R.id.btn_left:
				dismiss();
				break;
			case R.id.btn_right:
				// Accepts 1 to 10 characters, upper-cases them and sends them through submitPlate,
				// the same path as the keyboard, so numberUseFor decides the outcome.
				String plateNumber = plateEdit.getText().toString();
				if (TextUtils.isEmpty(plateNumber)) {
					CommonUtils.showToast(appContext, "车牌不能为空！");
				} else if (plateNumber.length() < 1
						|| plateNumber.length() > 10) {
					CommonUtils.showToast(appContext, "车牌号不合法！");
				} else {
					plateNumber = plateNumber.toUpperCase();

					submitPlate(plateNumber);
					dismiss();
				}

				break;
			}
		}

	}

}
