/*
 * Edits reminder settings: a mechanic day count, an insurance day count, and a list of per-project
 * reminder cycles. initViews wires the views and calls loadConfig, which fetches all three through
 * QueryNotifyTimeThread and fills the two edit texts and the PackageListAdapter. Each kind of save
 * has its own task field that blocks a second start of the same kind while one is running, and
 * every request shows a LoadingDialog and handles its Result on the UI thread. Adding a project
 * (request 2) or editing one (request 39) returns a parcelled ProjectTask that saveRemind sends,
 * and deleting sends a cycle of 0. A successful saveRemind calls loadConfig again to refresh the
 * list.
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.b.model.ProjectTaskContainer.ProjectTask;
import com.taltafen.mini.b.request.AddProjectNotifyDaysTask;
import com.taltafen.mini.b.request.QueryNotifyTimeThread;
import com.taltafen.mini.b.request.SetInsuranceNotifyDaysTask;
import com.taltafen.mini.b.request.SetMechanicNotifyDaysTask;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.dialog.DeleteConfirmDialog;
import com.taltafen.mini.main.ui.dialog.HintDialog;
import com.taltafen.mini.main.ui.activity.SmartFragmentActivity;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.main.ui.widget.AtMostListView;
import com.taltafen.mini.main.ui.widget.LoadingDialog;
import com.taltafen.mini.util.CommonUtils;

import java.io.Serializable;
import java.util.List;

public class RemindConfigFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = RemindConfigFragment.class.getSimpleName();

    private Context context;
    private Activity activity;

    private AtMostListView listView;
    private EditText mechanicRemind;
    private EditText insuranceRemind;

    /**
     * Holds the project rows. getNames feeds the add screen, and getItems is indexed by the
     * clicked row position.
     */
    private PackageListAdapter adapter;

    /**
     * Each task field is non-null only while its request runs. The method that starts it does
     * nothing while it is set, and the field is cleared in the task's onResult.
     */
    private QueryNotifyTimeThread configTask;
    private SetMechanicNotifyDaysTask mechanicTask;
    private SetInsuranceNotifyDaysTask insuranceTask;

    private AddProjectNotifyDaysTask remindTask;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        this.context = activity.getApplicationContext();

        Intent intent = activity.getIntent();
        if (intent == null) {
            return;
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
        View rootView = inflater.inflate(R.layout.fragment_remind_config, container, false);
        initViews(rootView);

        viewCreated = true;
        if (visible) {
            onShow();
        }

        return rootView;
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

        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    private void initViews(View v) {
        ActionBar actionBar = (ActionBar) v.findViewById(R.id.action_bar);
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

        mechanicRemind = (EditText) v.findViewById(R.id.mechanic_remind);
        insuranceRemind = (EditText) v.findViewById(R.id.insurance_remind);

        v.findViewById(R.id.set_mechanic_notify_days).setOnClickListener(this);
        v.findViewById(R.id.set_insurance_notify_days).setOnClickListener(this);

        listView = (AtMostListView) v.findViewById(R.id.list_view);
        TextView emptyView = (TextView) v.findViewById(R.id.list_empty_view);
        emptyView.setOnClickListener(this);
        // The empty view is clickable and, in onClick, opens the same add-project screen as
        // new_project.
        listView.setEmptyView(emptyView);
        adapter = new PackageListAdapter(getActivity());
        listView.setAdapter(adapter);
        adapter.setDeleteListener(new PackageListAdapter.ItemDeleteListener() {
            @Override
            public void onDelete(final ProjectTask project) {
                // Confirming sends the project name with cycle 0 through saveRemind. The dialog is
                // dismissed right away, even if saveRemind started nothing because another
                // reminder save was still running.
                final DeleteConfirmDialog dialog = new DeleteConfirmDialog(activity, project.name);

                dialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // a cycle of 0 removes the project's reminder
                        saveRemind(project.name, 0);
                        dialog.dismiss();
                    }
                });

                // The dialog is only shown while the activity is not finishing.
                if (!activity.isFinishing()){
                    dialog.show();
                }

            }
        });
        listView.setOnItemClickListener(this);

        v.findViewById(R.id.new_project).setOnClickListener(this);

        v.findViewById(R.id.hint_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new HintDialog(activity, "如某个消费项目需要定期做，可对此项目设置周期提醒，客户本次消费完成后达到设定的周期时即可生成一次提醒。").show();
            }
        });

        // The initial load runs as soon as the views exist, so the loaded values overwrite
        // whatever the layout shows.
        refreshConfig();
    }

    /**
     * Reloading goes through loadConfig, so its running-task guard applies here too.
     */
    private void refreshConfig() {
        loadConfig();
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
        if (v != null) {
            switch (v.getId()) {
                case R.id.set_mechanic_notify_days: {
                    // Empty, non-numeric or out-of-int-range text makes Integer.valueOf throw,
                    // and then nothing is sent. Negative input such as "-5"
                    // parses and is sent as is.
                    int days = 0;
                    try {
                        days = Integer.valueOf(mechanicRemind.getText().toString());
                    } catch (Exception e) {
                        break;
                    }
                    saveMechanicDays(days);
                    break;
                }
                case R.id.set_insurance_notify_days: {
                    // Uses the same parse rules as the mechanic field: a parse failure sends
                    // nothing, and a parsed value is sent as is.
                    int days = 0;
                    try {
                        days = Integer.valueOf(insuranceRemind.getText().toString());
                    } catch (Exception e) {
                        break;
                    }
                    saveInsuranceDays(days);
                    break;
                }
                case R.id.new_project:
                case R.id.list_empty_view: {
                    // Opens SmartFragmentActivity with AddProjectFragment's class name and the
                    // current project names under "extra_data". Request code 2 routes the reply to
                    // onActivityResult.
                    Intent intent = new Intent(getActivity(), SmartFragmentActivity.class);
                    intent.putExtra("extra_fragment_class_name", AddProjectFragment.class.getName());
                    intent.putStringArrayListExtra("extra_data", adapter.getNames());
                    startActivityForResult(intent, 2);
                    getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Both request codes decode a ProjectTask from the returned byte array the same way. Code
        // 39 also updates the adapter's cycle for that task before saving, so the row shows the
        // new value before the reload.
        switch (requestCode) {
            case 2: {
                // Any result code other than RESULT_OK, such as a cancel, leaves the settings
                // untouched.
                if (resultCode == Activity.RESULT_OK) {
                    byte[] data = intent.getByteArrayExtra("extra_data");
                    Parcel p = Parcel.obtain();
                    // The read position is rewound to 0 before readFromParcel, because unmarshall
                    // leaves it at the end of the data.
                    p.unmarshall(data, 0, data.length);
                    p.setDataPosition(0);
                    ProjectTask task = new ProjectTask();
                    task.readFromParcel(p);
                    p.recycle();
                    saveRemind(task.name, task.cycle);
                }
                break;
            }
            case 39: {
                if (resultCode == Activity.RESULT_OK) {
                    byte[] data = intent.getByteArrayExtra("extra_data");
                    Parcel p = Parcel.obtain();
                    p.unmarshall(data, 0, data.length);
                    p.setDataPosition(0);
                    ProjectTask task = new ProjectTask();
                    task.readFromParcel(p);
                    p.recycle();
                    adapter.updateCycle(task);
                    saveRemind(task.name, task.cycle);
                }
                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), SmartFragmentActivity.class);
        intent.putExtra("extra_fragment_class_name", EditProjectFragment.class.getName());
        // The row object is passed as Serializable, so position must index getItems in the same
        // order the list shows the rows.
        intent.putExtra("extra_data", (Serializable) adapter.getItems().get(position));
        startActivityForResult(intent, 39);
        getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    private void loadConfig() {
        if (configTask == null) {
            // A fresh LoadingDialog is made for each request. It is captured by the callback and
            // dismissed there whatever the status.
            final LoadingDialog loadingDialog = new LoadingDialog(activity);
            loadingDialog.show();

            configTask = new QueryNotifyTimeThread(context, new QueryNotifyTimeThread.NotifyTimeListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(final Result result, final int mechanicDays, final int insuranceDays, final List<ProjectTask> tasks) {
                    // Cleared before posting to the UI thread, so the loadConfig that follows a
                    // successful save can start a new query.
                    configTask = null;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            if (result.statusCode == 200) {
                                // Only a 200 reply replaces the list and the two day counts. On an
                                // error the earlier values stay on screen.
                                adapter.setItems(tasks);
                                adapter.notifyDataSetChanged();
                                mechanicRemind.setText(String.valueOf(mechanicDays));
                                insuranceRemind.setText(String.valueOf(insuranceDays));
                            } else {
                                result.handleError(activity);
                            }
                        }
                    });
                }
            });

            configTask.start();
        }
    }

    /**
     * Uses the same guard, dialog and result handling as loadConfig, but success only shows a
     * toast and nothing is reloaded.
     */
    private void saveMechanicDays(final int days) {
        if (mechanicTask == null) {
            final LoadingDialog loadingDialog = new LoadingDialog(activity);
            loadingDialog.show();

            mechanicTask = new SetMechanicNotifyDaysTask(context, new SetMechanicNotifyDaysTask.Callback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(final Result result) {
                    mechanicTask = null;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            if (result.statusCode == 200) {
                                CommonUtils.showToast(activity, "保存成功");
                            } else {
                                result.handleError(activity);
                            }
                        }
                    });
                }
            }, days);
            mechanicTask.start();
        }
    }

    /**
     * Mirrors saveMechanicDays for the insurance day count.
     */
    private void saveInsuranceDays(final int days) {
        if (insuranceTask == null) {
            final LoadingDialog loadingDialog = new LoadingDialog(activity);
            loadingDialog.show();

            insuranceTask = new SetInsuranceNotifyDaysTask(context, new SetInsuranceNotifyDaysTask.Callback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(final Result result) {
                    insuranceTask = null;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            if (result.statusCode == 200) {
                                CommonUtils.showToast(activity, "保存成功");
                            } else {
                                result.handleError(activity);
                            }
                        }
                    });
                }
            }, days);
            insuranceTask.start();
        }
    }

    /**
     * Adds, updates or, with days 0, removes a project's cycle, keyed by projectName. Only one
     * such request runs at a time, and a call made while one is running is dropped.
     */
    private void saveRemind(String projectName, int days) {
        if (remindTask == null) {
            final LoadingDialog loadingDialog = new LoadingDialog(activity);
            loadingDialog.show();

            remindTask = new AddProjectNotifyDaysTask(context, new AddProjectNotifyDaysTask.Callback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(final Result result) {
                    remindTask = null;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            if (result.statusCode == 200) {
                                // On success the whole config is fetched again, which rebuilds the
                                // project list from the reply.
                                loadConfig();
                            } else {
                                result.handleError(activity);
                            }
                        }
                    });

                }
            }, projectName, days);
            remindTask.start();
        }
    }

}
