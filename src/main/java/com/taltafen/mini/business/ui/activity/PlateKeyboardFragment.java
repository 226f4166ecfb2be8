/*
 * Lets the user pick a two-character plate prefix (a province character followed by an area
 * letter) and hands it back to the host activity as its result. onAttach reads the starting prefix
 * from the host's intent extra or, failing that, from stored preferences, and builds the adapters
 * before onCreateView binds them to the grids. Each grid tap writes into whichever slot is
 * selected, and advanceSlot then moves the selection on. From the last slot the collected text is
 * returned with RESULT_OK and the host is finished. initAdapters must run before initViews,
 * because the grids are given the adapter fields.
 */
package com.taltafen.mini.business.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.prefs.SmartPrefs;

import java.util.ArrayList;

public class PlateKeyboardFragment extends BaseFragment {
	private static final String TAG = PlateKeyboardFragment.class
			.getSimpleName();

	private Activity hostActivity;
	private Context appContext;

	/**
	 * Fallback prefix only; onAttach replaces it with the intent extra or the stored preference,
	 * and it is used as the preference default.
	 */
	private String defaultPrefix = "皖A";

	/**
	 * Index 0 is the province slot and index 1 the area slot; this order drives advanceSlot, the
	 * initial text fill and the character order in collectPrefixText.
	 */
	private ArrayList<FragmentPlateSlot> plateSlots = new ArrayList<FragmentPlateSlot>();
	private LetterOzAdapter letterBAdapter;
	private LetterAdapter letterAAdapter;
	private ProvinceAdapter provinceAdapter;

	private GridView provinceGrid;
	private LinearLayout numberKeyboard;
	private GridView letterAGrid;
	private GridView letterBGrid;

	private View.OnClickListener slotClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			selectSlot(v);
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		hostActivity = activity;
		appContext = activity.getApplicationContext();

		// The intent extra takes priority over the stored preference. Adapters are built only when
		// the host has an intent, so initViews depends on that.
		Intent intent = activity.getIntent();
		if (intent != null) {
			if (intent.hasExtra("extra_default_pre")) {
				defaultPrefix = intent
						.getStringExtra("extra_default_pre");
			} else {
				defaultPrefix = SmartPrefs.getString2(appContext,
						"default_plate_num_pre", defaultPrefix);
			}
			initAdapters();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {

		View fragmentView = inflater.inflate(R.layout.fragment_city_pre,
				container, false);

		initViews(fragmentView);

		// viewCreated and visible are BaseFragment state; onShow runs here only if the fragment
		// was marked visible before its view existed.
		viewCreated = true;

		if (visible)
			onShow();

		return fragmentView;
	}

	@Override
	public void onDestroyView() {
		// Cleared before super so that later onShow calls skip view work while no view exists.
		viewCreated = false;

		super.onDestroyView();
	}

	// ----------------------------- BaseFragment implementation -----------------------------//

	@Override
	public void onShow() {
		super.onShow();

		if (viewCreated) {
		}
	}

	@Override
	public void onHide() {
		super.onHide();
	}

	private void initAdapters() {
		letterAAdapter = new LetterAdapter(appContext);
		letterBAdapter = new LetterOzAdapter(appContext);
		provinceAdapter = new ProvinceAdapter(appContext);
	}

	/**
	 * Binds the back button, the three grids and the two slots, then selects the province slot so
	 * that the province grid shows first.
	 */
	private void initViews(View rootView) {
		// ---------- initializes the layout
		((ActionBar) rootView.findViewById(R.id.action_bar)).leftButton
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						hostActivity.finish();
						hostActivity.overridePendingTransition(
								R.anim.in_from_left, R.anim.out_to_right);

					}
				});

		letterAGrid = (GridView) rootView.findViewById(R.id.letter_a_grid);
		letterAGrid.setAdapter(letterAAdapter);
		letterAGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Only the selected slot takes the tapped letter. selectSlot leaves just one slot
				// selected, so the loop stops at the first match.
				for (FragmentPlateSlot slot : plateSlots) {
					if (slot.slotView.isSelected()) {
						slot.slotView.setText(letterAAdapter.getLetterAt(
								position).name);
						advanceSlot();

						break;
					}
				}

			}
		});

		letterBGrid = (GridView) rootView.findViewById(R.id.letter_b_grid);
		letterBGrid.setAdapter(letterBAdapter);
		letterBGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				for (FragmentPlateSlot slot : plateSlots) {
					if (slot.slotView.isSelected()) {
						slot.slotView.setText(letterBAdapter.getLetterAt(
								position).name);
						advanceSlot();

						break;
					}
				}

			}
		});

		provinceGrid = (GridView) rootView.findViewById(R.id.keyboard_province);
		provinceGrid.setAdapter(provinceAdapter);
		provinceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				for (FragmentPlateSlot slot : plateSlots) {
					if (slot.slotView.isSelected()) {
						slot.slotView.setText(provinceAdapter.getProvince(
								position).name);
						advanceSlot();

						break;
					}
				}

			}
		});

		numberKeyboard = (LinearLayout) rootView
				.findViewById(R.id.keyboard_number);

		// onCreateView can run again after onDestroyView; clearing keeps a recreated view from
		// appending a second pair of slots behind the stale views.
		plateSlots.clear();
		plateSlots.add(new FragmentPlateSlot(
				(TextView) rootView.findViewById(R.id.textview_province), true,
				false, false));
		plateSlots.add(new FragmentPlateSlot(
				(TextView) rootView.findViewById(R.id.textview_area), false,
				true, false));
		for (int i = 0; i < plateSlots.size(); i++) {
			FragmentPlateSlot slot = plateSlots.get(i);
			try {
				// Slot i shows character i of the prefix, e.g. "皖A" puts "皖" in slot 0 and "A" in
				// slot 1. A shorter prefix makes substring throw, and the catch lets that slot
				// keep its layout text.
				slot.slotView.setText(defaultPrefix.substring(i, i + 1));
			} catch (Exception e) {
				// ignored
			}
			slot.slotView.setOnClickListener(slotClickListener);
		}

		// Editing always starts at the province slot, whatever the prefix holds.
		selectSlot(rootView.findViewById(R.id.textview_province));

		// ---------- the submit-button
		rootView.findViewById(R.id.btn_submit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						submitPrefix();
					}
				});

	}

	private void submitPrefix() {
		returnPrefix();
	}

	/**
	 * Moves the selection to the slot after the selected one. From the last (area) slot it submits
	 * instead, so choosing the area letter closes the screen.
	 */
	private void advanceSlot() {

		for (int i = 0; i < plateSlots.size(); i++) {
			if (plateSlots.get(i).slotView.isSelected()) {

				if (i != plateSlots.size() - 1) { // it's not the last slot
					selectSlot(plateSlots.get(i + 1).slotView);
				} else {
					submitPrefix();
				}

				break;
			}
		}
	}

	/**
	 * Joins slot texts in order. Any slot still showing the "_" placeholder makes the whole result
	 * empty, e.g. "皖" and "_" give "".
	 */
	private String collectPrefixText() {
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

	/**
	 * An incomplete prefix is still returned with RESULT_OK, as the empty string from
	 * collectPrefixText.
	 */
	private void returnPrefix() {
		Intent intent = new Intent();
		intent.putExtra("extra_default_pre", collectPrefixText());

		hostActivity.setResult(Activity.RESULT_OK, intent);
		hostActivity.finish();
	}

	/**
	 * Matches by view id, so v must be one of the slot views. The province slot shows the province
	 * grid and hides the number keyboard; the other slot shows the keyboard, with the letter grids
	 * VISIBLE or INVISIBLE (still holding their space) per showsLetterGrid.
	 */
	private void selectSlot(View v) {
		for (FragmentPlateSlot slot : plateSlots) {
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
				}
			} else {
				slot.slotView.setSelected(false);
			}
		}
	}

	/**
	 * Pairs a slot view with the keyboard it needs; selectSlot reads isProvince and
	 * showsLetterGrid.
	 */
	private class FragmentPlateSlot {
		TextView slotView;
		Boolean isProvince;
		Boolean showsLetterGrid;

		public FragmentPlateSlot(TextView slotView, Boolean isProvince,
				Boolean showsLetterGrid, Boolean showsNumberGrid) {
			this.slotView = slotView;
			this.isProvince = isProvince;
			this.showsLetterGrid = showsLetterGrid;
		}
	}

}
