/*
 * Collects a new project name and a cycle in days, checks both, and hands the project back to the
 * calling activity as its result. onAttach loads the names already in use from the launching
 * intent and builds the suggestion adapter. initViews attaches that adapter to the name field and
 * routes the submit button to onClick. onClick rejects an empty name, then a taken name, then a
 * zero cycle, and only then calls returnResult. returnResult marshals the project into a
 * byte-array extra and finishes the activity with RESULT_OK.
 */
package com.taltafen.mini.app.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.ProjectItem;
import com.taltafen.mini.business.ui.activity.ProjectSuggestAdapter;
import com.taltafen.mini.b.model.ProjectTaskContainer;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.main.ui.widget.ZeroAutoCompleteTextView;
import com.taltafen.mini.util.CommonUtils;

import java.util.ArrayList;

/**
 * 添加项目
 */
public class AddProjectFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = com.taltafen.mini.business.ui.member.AddProjectFragment.class.getSimpleName();

    private Activity activity;
    private Context context;

    /**
     * One project object is reused across submits and filled in by onClick; every accepted submit
     * finishes the activity, so only one filled-in project is ever returned.
     */
    private ProjectTaskContainer.ProjectTask project = new ProjectTaskContainer.ProjectTask();

    private ZeroAutoCompleteTextView nameView;
    private ProjectSuggestAdapter adapter;
    private EditText daysView;
    /**
     * Names already taken, copied from the "extra_data" string list of the launching intent;
     * onClick compares the trimmed input against them with exact, case-sensitive equality.
     */
    private ArrayList<String> names = new ArrayList<>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        context = activity.getApplicationContext();
        // The adapter is built here, before any view exists, so initViews can attach it to the
        // name field.
        adapter = new ProjectSuggestAdapter(context, 0);
        Intent intent = activity.getIntent();
        if (intent != null) {
            names.addAll(intent.getStringArrayListExtra("extra_data"));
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_project_to_remind_config, container, false);
        initViews(view);
        // The view is marked ready first; if the fragment was already shown before its view
        // existed, onShow runs now so that pending show handling is not skipped.
        viewCreated = true;
        if (visible) {
            onShow();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // The flag is cleared before the base class tears the view down, so any later onShow call
        // skips view work.
        viewCreated = false;
        super.onDestroyView();
    }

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

    private void initViews(View view) {
        ActionBar actionBar = (ActionBar) view.findViewById(R.id.action_bar);
        // The back button finishes without calling setResult, so the caller receives
        // Activity.RESULT_CANCELED and no project.
        actionBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
                activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

        nameView = (ZeroAutoCompleteTextView) view.findViewById(R.id.name);
        nameView.setAdapter(adapter);
        nameView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null suggestion leaves the typed text unchanged.
                ProjectItem project = AddProjectFragment.this.adapter.getSuggestion(position);
                if (project != null) {
                    nameView.setText(project.name);
                }
            }
        });
        nameView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // re-set the text so the suggestion filter runs again
                    String text = nameView.getText().toString();
                    // The temporary trailing space makes the widget see a text change so
                    // refreshFilter reruns the suggestion filter; the final setText restores the
                    // exact original text.
                    nameView.setText(text + " ");
                    nameView.refreshFilter();
                    nameView.setText(text);
                }
            }
        });

        daysView = (EditText) view.findViewById(R.id.days);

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
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_submit:
                // If reading the field throws, project.name keeps its previous value, and the
                // emptiness check below decides from that.
                try {
                    project.name = nameView.getText().toString().trim();
                } catch (Exception e) {
                }
                // TextUtils.isEmpty treats both null and "" as empty, so input made only of spaces
                // is rejected here once trimmed.
                if (TextUtils.isEmpty(project.name)) {
                    CommonUtils.showToast(context, "名称不能为空");
                    break;
                }

                // The duplicate check runs before the days are parsed, so a taken name is reported
                // even when the days field is also bad. Example: with "Oil" in names, " Oil "
                // trims to "Oil" and is rejected, while "oil" passes.
                for (String name : names) {
                    if (name.equals(project.name)) {
                        CommonUtils.showToast(context, "项目已存在，不能重复添加");
                        return;
                    }
                }

                try {
                    // Integer.valueOf throws on text such as "" or "7d"; the exception is
                    // swallowed and cycle keeps its earlier value, so the zero check below catches
                    // it when that value is still 0.
                    project.cycle = Integer.valueOf(daysView.getText().toString());
                } catch (Exception e) {
                }
                if (project.cycle == 0) {
                    CommonUtils.showToast(context, "周期天数不能为0");
                    break;
                }
                names.add(project.name);
                returnResult(project);
                break;
        }
    }

    /**
     * Writes the task with its own writeToParcel, rewinds the parcel and stores the raw bytes from
     * marshall under "extra_data". The receiver must unmarshall those bytes and read the fields in
     * the same order writeToParcel wrote them. The parcel is recycled after the bytes are taken
     * out, then the activity finishes with the same slide-out animation as the back button.
     */
    private void returnResult(ProjectTaskContainer.ProjectTask task) {
        Parcel parcel = Parcel.obtain();
        task.writeToParcel(parcel);
        parcel.setDataPosition(0);
        Intent intent = new Intent();
        intent.putExtra("extra_data", parcel.marshall());
        parcel.recycle();
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
        activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
