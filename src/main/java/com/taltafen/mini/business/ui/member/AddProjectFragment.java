/*
 * A form for entering one line item, made of a name with suggestions, a count and a price, that
 * returns the item to the activity that opened it. The name suggestions come from a
 * ProjectSuggestAdapter built for the category id in the launching intent. The count and price
 * fields are linked through unitPrice: editing the count rewrites the price, and editing the price
 * recomputes unitPrice. Submit checks that the name is not empty and the count is not zero, copies
 * the values into a ParcelItem, marshals it into bytes and hands them back as the activity result.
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

/**
 * 添加项目
 */
public class AddProjectFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = AddProjectFragment.class.getSimpleName();

    private Context context;

    private Activity activity;

    private EditText countInput, priceInput;

    /**
     * Per-unit price behind the count-to-price link. It is set only by the price watcher and
     * starts at 0, so count changes write a zero price until a price is typed or a suggestion is
     * picked.
     */
    private double unitPrice;

    private ZeroAutoCompleteTextView nameInput;

    private ProjectSuggestAdapter nameAdapter;

    /**
     * One ParcelItem is reused for every submit attempt, and each attempt overwrites its name,
     * count and price.
     */
    private ParcelItem project = new ParcelItem();

    @Override
    public void onAttach(Activity activity)    {
        super.onAttach(activity);
        this.activity = activity;
        context = activity.getApplicationContext();
        // If the intent is null, nameAdapter stays null and the name field gets no suggestions. A
        // missing category extra falls back to 0.
        Intent intent = activity.getIntent();
        if (intent != null) {
            long categoryId = intent.getLongExtra("extra_data_member_category_id", 0L);
            nameAdapter = new ProjectSuggestAdapter(context, categoryId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy()    {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)    {
        View view = inflater.inflate(R.layout.fragment_add_project, container, false);
        initViews(view);
        // viewCreated and visible are BaseFragment flags. If the fragment was marked visible
        // before its view existed, onShow is run here instead.
        viewCreated = true;
        if (visible)            onShow();
        return view;
    }

    @Override
    public void onDestroyView() {
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onShow()    {
        super.onShow();
        if (viewCreated)        {
        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    private void initViews(View view)    {
        ActionBar actionBar = (ActionBar) view.findViewById(R.id.action_bar);
        actionBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button closes the screen without setting a result, using the slide-out
                // animation.
                activity.finish();
                activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

        nameInput = (ZeroAutoCompleteTextView) view.findViewById(R.id.name);
        nameInput.setAdapter(nameAdapter);
        nameInput.setOnItemClickListener(new AdapterView.OnItemClickListener()        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)            {
                // Setting the price here also fires the price watcher, which updates unitPrice.
                ProjectItem item = nameAdapter.getSuggestion(position);
                if (item != null) {
                    nameInput.setText(item.name);
                    priceInput.setText(CommonUtils.formatMoney(item.salePrice));
                }
            }
        });
        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)            {
                if (hasFocus) {
                    // changing the text forces the suggestion list to refresh
                    String text = nameInput.getText().toString();
                    nameInput.setText(text + " ");
                    nameInput.refreshFilter();
                    // Setting the original text back after the filter refresh leaves the field
                    // showing what the user typed.
                    nameInput.setText(text);
                }
            }
        });

        countInput = (EditText) view.findViewById(R.id.count);
        countInput.addTextChangedListener(new TextWatcher()        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)            {

            }

            @Override
            public void afterTextChanged(Editable s)            {
                // Empty or unparsable count text counts as 0.
                double count = 0;
                try {
                    count = Double.valueOf(countInput.getText().toString());
                } catch (Exception e) {
                }
                // For example, count "3" with unitPrice 12.5 writes the price as 37.5. That fires
                // the price watcher, which recomputes unitPrice as roundTwo(37.5 / 3) = 12.5.
                double price = count * unitPrice;
                priceInput.setText(CommonUtils.formatMoney(price));
            }
        });
        priceInput = (EditText) view.findViewById(R.id.price);
        priceInput.addTextChangedListener(new TextWatcher()        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)            {

            }

            @Override
            public void afterTextChanged(Editable s)            {
                double count = 0;
                try {
                    count = Double.valueOf(countInput.getText().toString());
                } catch (Exception e) {
                }
                // With a count of 0 a nonzero price is taken as the unit price, since dividing
                // would give infinity or NaN.
                double price;
                try {
                    // On unparsable price text the watcher returns early, so unitPrice keeps its
                    // last value.
                    price = CommonUtils.parseNumber(priceInput.getText().toString());
                } catch (Exception e) {
                    return;
                }
                // For example, count 4 and price 10 give unitPrice 2.5. Count 0 and price 8 give
                // unitPrice 8. Count 0 and price 0 leave unitPrice as it was.
                if (count != 0) {
                    unitPrice = CommonUtils.roundTwo(price / count);
                } else if (price != 0) {
                    unitPrice = CommonUtils.roundTwo(price);
                }
            }
        });

        // Both step buttons and submit go through onClick below.
        view.findViewById(R.id.btn_sub).setOnClickListener(this);
        view.findViewById(R.id.btn_add).setOnClickListener(this);
        view.findViewById(R.id.btn_submit).setOnClickListener(this);
    }

    @Override
    public void onStart()    {
        super.onStart();
    }

    @Override
    public void onStop()    {
        super.onStop();
    }

    @Override
    public void onClick(View v)    {
        if (v != null) {
            switch (v.getId()) {
                case R.id.btn_sub: {
                    double count = 0;
                    try {
                        count = Double.valueOf(countInput.getText().toString());
                    } catch (Exception e) {
                    }
                    // Only a positive count is lowered. String.valueOf writes doubles as text like
                    // "2.0".
                    if (count > 0) {
                        count -= 1;
                        // This setText already fires the count watcher, which writes the same
                        // price that the next line sets.
                        countInput.setText(String.valueOf(count));

                        priceInput.setText(CommonUtils.formatMoney(count * unitPrice));
                    }
                    break;
                }
                case R.id.btn_add: {
                    double count = 0;
                    try {
                        count = Double.valueOf(countInput.getText().toString());
                    } catch (Exception e) {
                    }
                    // Unparsable text counts as 0, so the first tap on an empty field gives "1.0".
                    count += 1;
                    countInput.setText(String.valueOf(count));
                    priceInput.setText(CommonUtils.formatMoney(count * unitPrice));
                    break;
                }
                case R.id.btn_submit: {
                    try {
                        // The name is trimmed, so input made only of spaces is rejected by the
                        // check below.
                        project.project.name = nameInput.getText().toString().trim();
                    } catch (Exception e) {
                    }

                    if (TextUtils.isEmpty(project.project.name)) {
                    	CommonUtils.showToast(context, "名称不能为空");
                        return;
                    }

                    try {
                        // If parsing fails, project.count keeps the value from an earlier attempt.
                        project.count = Double.valueOf(countInput.getText().toString());
                    } catch (Exception e) {
                    }
                    // A count of zero blocks submission with a toast.
                    if (project.count == 0) {
                    	CommonUtils.showToast(context, R.string.auto_entity_order_toast_not_zero);
                        return;
                    }

                    try {
                        // If parsing fails, project.price keeps its earlier value, and submission
                        // goes ahead anyway.
                        project.price = CommonUtils.parseNumber(priceInput.getText().toString());
                    } catch (Exception e) {
                    }
                    submitProject(project);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Returns the project to the caller with RESULT_OK as Parcel bytes under "extra_data", in the
     * layout written by ParcelItem.writeToParcel, then closes the screen.
     */
    private void submitProject(ParcelItem project) {
        Parcel parcel = Parcel.obtain();
        project.writeToParcel(parcel);
        parcel.setDataPosition(0);

        Intent intent = new Intent();
        // The bytes are taken out before recycle returns the parcel to the pool.
        intent.putExtra("extra_data", parcel.marshall());
        parcel.recycle();
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
        activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
