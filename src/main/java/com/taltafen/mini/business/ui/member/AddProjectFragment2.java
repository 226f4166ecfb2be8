/*
 * Collects a project name and a numeric count, rejects names the host activity already holds, and
 * hands the accepted entry back to that activity. onAttach reads the existing names from the
 * launching intent's "extra_data" string list. initViews links the name field to a suggestion
 * adapter and sends the minus, plus and submit buttons to onClick. On submit, the name and count
 * are checked and written into projectInfo, which finishWithProject turns into parcel bytes and
 * returns as a RESULT_OK result before closing the activity.
 */
package com.taltafen.mini.business.ui.member;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.ParcelItem;
import com.taltafen.mini.business.a.b.ProjectItem;
import com.taltafen.mini.business.ui.activity.ProjectSuggestAdapter;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.main.ui.widget.ZeroAutoCompleteTextView;
import com.taltafen.mini.util.CommonUtils;

import java.util.ArrayList;

public class AddProjectFragment2 extends BaseFragment implements View.OnClickListener {

	private static final String TAG = AddProjectFragment.class.getSimpleName();

	// Context.
	private Context context;
	private Activity activity;

	private ZeroAutoCompleteTextView nameInput;
	private EditText countInput;

	private ProjectSuggestAdapter suggestAdapter;

	// Project info.
	private ParcelItem projectInfo = new ParcelItem();
	/**
	 * Names already in use. Submit rejects an exact, case-sensitive match against this list and
	 * appends each name it accepts.
	 */
	private ArrayList<String> projectNames = new ArrayList<>();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Assign activity.
		this.activity = activity;
		// The application context is kept for the adapter and toasts, while the activity itself is
		// kept separately for finish, setResult and transitions.
		context = activity.getApplicationContext();

		// Init suggest adapter.
		suggestAdapter = new ProjectSuggestAdapter(context, 0L);

		// Get initial data from activity.
		Intent intent = activity.getIntent();
		// Only a non-null intent is read. Its "extra_data" string list becomes the list that the
		// duplicate check in onClick compares against.
		if(intent != null) {
			// Store names of previously added project.
			projectNames.addAll(intent.getStringArrayListExtra("extra_data"));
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
		View view = inflater.inflate(R.layout.fragment_add_project_to_package, container, false);

		// Initialize views.
		initViews(view);

		// The flag is set only after initViews, so onShow never sees unbound views. onShow is
		// called here when the fragment is already visible.
		viewCreated = true;
		if(visible)
			onShow();
		
		return view;		
	}
	
	@Override
	public void onDestroyView() {
		// The flag is cleared before super so that later onShow calls skip view work once the
		// views are gone.
		viewCreated = false;
		super.onDestroyView();
	}

	@Override
	public void onShow() {
		super.onShow();
		
		if(viewCreated) {
		}
	}
	
	@Override
	public void onHide() {
		super.onHide();
	}
	
	private void initViews(View view)
	{
		// Init action bar.
		ActionBar actionBar = (ActionBar)view.findViewById(R.id.action_bar);
		// The back button closes the activity without calling setResult, unlike finishWithProject.
		actionBar.leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Force-finish current activity.
				activity.finish();
				activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});

		// Init name input.
		nameInput = (ZeroAutoCompleteTextView) view.findViewById(R.id.name);
		nameInput.setAdapter(suggestAdapter);
		// Choosing a suggestion replaces the field text with that item's name. A null suggestion
		// leaves the text as it was.
		nameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ProjectItem projectItem = suggestAdapter.getSuggestion(position);
				if (projectItem != null) {
					nameInput.setText(projectItem.name);
				}
			}
		});
		nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean haveFocus) {
				if (haveFocus) {
					// Simulate text change.
					String oldText = nameInput.getText().toString();
					// Appending a space makes a real text change, so the filter runs again even
					// when the field already holds text. The old text is put back afterwards, so
					// the user sees no change.
					nameInput.setText(oldText + " ");
					// Refresh filter.
					nameInput.refreshFilter();
					// Set to old text.
					nameInput.setText(oldText);
				}
			}
		});

		// Init count input.
		countInput = (EditText) view.findViewById(R.id.count);
		countInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				try {
					double count = Double.valueOf(countInput.getText().toString()).doubleValue();

				}
				catch (Exception e) {

				}
			}
		});

		// Init buttons.
		view.findViewById(R.id.btn_sub).setOnClickListener(this);
		view.findViewById(R.id.btn_add).setOnClickListener(this);
		// All three buttons share this fragment's onClick, which dispatches on the view id.
		view.findViewById(R.id.btn_submit).setOnClickListener(this);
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
		
		switch(v.getId())
		{
			case R.id.btn_submit:                              // When click confirm button.
				// Trimming means "  abc " is saved as "abc", and a name of only spaces counts as
				// empty in the next check.
				try {
					// Get project name.
					projectInfo.project.name = nameInput.getText().toString().trim();
				}
				catch (Exception e) {
					//
				}

				// First check if the name is not empty.
				if(TextUtils.isEmpty(projectInfo.project.name)){
					CommonUtils.showToast(context, "名称不能为空");
					break;
				}

				// Check existance (name must NOT duplicate).
				for(String name : projectNames) {
					// This uses return rather than break, because a break here would only leave
					// the for loop and fall through to the count checks and the submit.
					if(name.equals(projectInfo.project.name)) {
						CommonUtils.showToast(context, "项目已存在，不能重复添加");
						return;
					}
				}

				// Get project count.
				try {
					// Empty or non-numeric text such as "abc" throws. The exception is swallowed
					// and projectInfo.count keeps its earlier value. Fractions such as "2.5" are
					// stored unchanged.
					projectInfo.count = Double.valueOf(countInput.getText().toString()).doubleValue();
				}
				catch (Exception e) {
					//
				}

				// Check count
				if(projectInfo.count == 0) {
					// Only a count of exactly zero (including "0.0") is refused here.
					CommonUtils.showToast(context, R.string.auto_entity_order_toast_not_zero);
					break;
				}

				// Add project name.
				projectNames.add(projectInfo.project.name);
				// Finish activity.
				finishWithProject(projectInfo);

				break;
				
			// Minus lowers the count only when it is positive, then cuts it to an int: "3.7"
			// becomes "2", "0.5" becomes "0" because (int)(-0.5) is 0, and text that is not a
			// number leaves the field unchanged.
			case R.id.btn_sub:
				// Get count.
				double count = 0;
				try {
					count = Double.valueOf(countInput.getText().toString()).doubleValue();
				}
				catch (Exception e) {
					//
				}

				// Check
				if(count > 0) {
					countInput.setText(String.valueOf((int)(count-1)));
				}
				break;

			case R.id.btn_add:
				// Get count.
				count = 0;
				try {
					count = Double.valueOf(countInput.getText().toString()).doubleValue();
				}
				catch (Exception e) {
					//
				}

				// Plus cuts the result to an int: "2.5" becomes "3", and empty or non-numeric text
				// counts as 0, so it becomes "1".
				countInput.setText(String.valueOf((int)(count+1)));
				break;

			default:
				break;
		}
	}

	/**
	 * Serialises the item with writeToParcel, copies the bytes out with marshall, and returns them
	 * under "extra_data" with RESULT_OK.
	 */
	private void finishWithProject(ParcelItem project) {
		// Parcel project info.
		Parcel parcel = Parcel.obtain();
		// The receiver must unmarshall these bytes and read the fields in the same order
		// writeToParcel wrote them.
		project.writeToParcel(parcel);
		parcel.setDataPosition(0);
		// Add parcel as extra data.
		Intent intent = new Intent();
		// marshall copies the bytes into a new array before recycle returns the parcel to the
		// pool, so the intent holds its own data.
		intent.putExtra("extra_data", parcel.marshall());
		parcel.recycle();
		// The result is set before finish so that the caller receives the bytes in its activity
		// result.
		activity.setResult(Activity.RESULT_OK, intent);
		// Finish activity.
		activity.finish();
		activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
