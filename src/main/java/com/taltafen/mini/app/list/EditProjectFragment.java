/*
 * Shows an existing project with its name fixed and its cycle in days editable, then returns the
 * project with the new cycle to the calling activity. onAttach takes the project from the
 * launching intent as a Serializable under "extra_data". initViews fills both fields from it, so
 * that project must be present before the view is created. onClick parses and checks the days,
 * writes them into the project and calls returnResult. returnResult marshals the project into a
 * byte-array extra under the same key that AddProjectFragment uses for its result.
 */
package com.taltafen.mini.app.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.business.ui.activity.ProjectSuggestAdapter;
import com.taltafen.mini.b.model.ProjectTaskContainer;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.util.CommonUtils;

/**
 * 编辑项目
 */
public class EditProjectFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = com.taltafen.mini.business.ui.member.AddProjectFragment.class.getSimpleName();

    private Activity activity;
    private Context context;

    /**
     * Assigned only in onAttach from the intent; initViews reads its name and cycle, and onClick
     * changes only cycle before returning it.
     */
    private ProjectTaskContainer.ProjectTask project;

    private TextView nameView;
    private ProjectSuggestAdapter adapter;
    private EditText daysView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        context = activity.getApplicationContext();
        adapter = new ProjectSuggestAdapter(context, 0);
        Intent intent = activity.getIntent();
        if (intent != null) {
            project = (ProjectTaskContainer.ProjectTask) intent.getSerializableExtra("extra_data");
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
        View view = inflater.inflate(R.layout.fragment_edit_project_from_remind_config, container, false);
        initViews(view);
        // Once the view is ready, onShow runs now if the fragment was already shown before its
        // view existed.
        viewCreated = true;
        if (visible) {
            onShow();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cleared before the base teardown so that later onShow calls skip view work.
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
        actionBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult gives the caller Activity.RESULT_CANCELED, and the
                // project it passed in is not returned.
                activity.finish();
                activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

        // The name is only written from the project and never read back, so the name returned is
        // always the one received.
        nameView = (TextView) view.findViewById(R.id.name);
        nameView.setText(project.name);

        daysView = (EditText) view.findViewById(R.id.days);
        // The current cycle is shown as plain digits, for example 30 as "30", so an unchanged
        // submit parses back to the same number.
        daysView.setText(String.valueOf(project.cycle));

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
                // Starting at 0 means a parse failure on empty or non-digit text falls into the
                // zero check. project.cycle is written only after that check passes, so a rejected
                // submit leaves the project untouched.
                int cycle = 0;
                try {
                    cycle = Integer.valueOf(daysView.getText().toString());
                } catch (Exception e) {
                }
                if (cycle == 0) {
                    CommonUtils.showToast(context, "周期天数不能为0");
                    break;
                }
                project.cycle = cycle;
                returnResult(project);
                break;
        }
    }

    /**
     * Same encoding as in AddProjectFragment: writeToParcel bytes from marshall under
     * "extra_data", then RESULT_OK and finish. The receiver must read the fields in writeToParcel
     * order.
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
