/*
 * Shows the cycle reminder tasks, one row per vehicle. A background query loads them whenever the
 * fragment is shown with its view created, or when the refresh button is tapped; the result is
 * sorted by expiry and copied into the projects list that the adapter draws. Each row has an
 * option button that expands the row's action buttons and collapses every other row. The done
 * button asks for confirmation and then closes the reminder through a second thread. The reply
 * button checks the plate binding through a third thread before opening RemindProjectFragment with
 * the task parcelled into the intent. Each thread field also acts as a busy flag: a request starts
 * only while its field is null, and the field is cleared when the result arrives. Every result is
 * applied on the UI thread through runOnUiThread.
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
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.b.model.ProjectCycleTask;
import com.taltafen.mini.b.request.CheckPlateBindThread;
import com.taltafen.mini.b.request.FinishProjectCycleTaskThread;
import com.taltafen.mini.b.request.QueryProjectCycleTasksThread;
import com.taltafen.mini.business.ui.activity.CarInfoActivity;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.activity.SmartFragmentActivity;
import com.taltafen.mini.main.ui.dialog.DeleteConfirmDialog;
import com.taltafen.mini.main.ui.dialog.HintDialog;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.main.ui.widget.LoadingDialog;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.DateUtils;
import com.taltafen.mini.util.adapter.DelegatingListAdapter;
import com.taltafen.mini.util.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProjectListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = ProjectListFragment.class.getSimpleName();

    /**
     * Host activity saved in onAttach; it is used for dialogs, runOnUiThread and screen changes.
     */
    private Activity activity;

    /**
     * Application context handed to the request threads and to toasts.
     */
    private Context appContext;

    private TextView emptyView;

    private ImageButton refreshButton;

    private ListView listView;

    private DelegatingListAdapter<ProjectCycleTask> adapter;

    private LoadingDialog loadingDialog;

    /**
     * Non-null while a list query is running; loadProjects does nothing until onResult clears it.
     */
    private QueryProjectCycleTasksThread listTask;

    /**
     * Non-null while an ignore request is running; the same busy-flag rule applies.
     */
    private FinishProjectCycleTaskThread remindTask;

    /**
     * Non-null while a plate-binding check is running; further reply taps are ignored until it
     * finishes.
     */
    private CheckPlateBindThread verifyTask;

    /**
     * The adapter draws this same list, so loadProjects clears and refills it in place and never
     * replaces it.
     */
    private List<ProjectCycleTask> projects = new ArrayList<ProjectCycleTask>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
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
        View v = inflater.inflate(R.layout.fragment_project_list, container, false);
        initViews(v);
        // viewCreated and visible are base-class flags. If the fragment was shown before its view
        // existed, the load runs here; otherwise onShow starts it directly.
        viewCreated = true;
        if (visible) {
            onShow();
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        // Cleared before the views are torn down, so a later onShow does not load into views that
        // no longer exist.
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onShow() {
        super.onShow();
        if (viewCreated) {
            loadProjects();
        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    private void initViews(View v) {
        ActionBar actionBar = (ActionBar)v.findViewById(R.id.action_bar);
        actionBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
                activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });
        refreshButton = actionBar.addRightImageButton(R.drawable.ic_action_refresh, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadProjects();
            }
        });
        listView = (ListView)v.findViewById(android.R.id.list);
        emptyView = (TextView)v.findViewById(R.id.list_empty_view);
        // The empty view shows the loading text while a query runs, then the "none" text when no
        // rows are present.
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);
        adapter = new DelegatingListAdapter<ProjectCycleTask>(getActivity(), projects, R.layout.list_item_project) {

            @Override
            public void convert(final ViewHolder holder, final ProjectCycleTask task) {

                TextView plateNumView = (TextView) holder.findView(R.id.plate_num);
                TextView nameView = (TextView) holder.findView(R.id.name);
                TextView phoneView = (TextView) holder.findView(R.id.phone);
                TextView modelView = (TextView) holder.findView(R.id.model);
                TextView expireView = (TextView) holder.findView(R.id.expire);
                TextView remarkView = (TextView) holder.findView(R.id.remark);

                // A plate starting with "T" shows a temporary-plate label instead of the plate and
                // car type; for example, "T123" shows the label, while "A12345" shows "A12345 | "
                // followed by the car type.
                String carType = task.plateNum.startsWith("T") ? "临牌" : (task.plateNum+" | "+task.carType);
                plateNumView.setText(carType);
                // Trimmed twice so that a blank brand or model leaves no stray space; for example,
                // brand " " and model "X5" give " X5", which trims to "X5".
                String model = (task.brand.trim() + " " +task.model.trim()).trim();
                modelView.setText(model);
                String name = (task.owner);
                nameView.setText(name);
                phoneView.setText(task.phone);
                // expireTime is in seconds and is scaled to milliseconds for the date formatter.
                String expire = DateUtils.formatDateDash(task.expireTime * 1000L);
                expireView.setText(expire);
                remarkView.setText(task.remark);

                View container = holder.findView(R.id.btn_container);
                // Rows are recycled, so the visibility is set from the task's flag on every bind.
                container.setVisibility(task.expanded ? View.VISIBLE : View.GONE);

                ImageView optionView = (ImageView)holder.findView(R.id.btn_option);
                optionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggle this row's buttons and collapse every other row
                        for (int i = 0; i < items.size(); ++i) {
                            // Tapping the option button of the row that is already expanded flips
                            // its flag back, which leaves all rows collapsed.
                            if (i == holder.getPosition()) {
                                items.get(i).expanded = !items.get(i).expanded;
                            } else {
                                items.get(i).expanded = false;
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                });

                View buttonDone = holder.findView(R.id.btn_done);
                View buttonReply = holder.findView(R.id.btn_reply);

                buttonDone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Collapses any open row before a dialog is shown.
                        clearSelection();
                        final DeleteConfirmDialog dialog = new DeleteConfirmDialog(activity, String.format("%s", task.plateNum));
                        dialog.setMessage("确定忽略此提醒？");
                        // Only the right button of the confirmation dialog sends the ignore
                        // request; the dialog closes right after the request starts.
                        dialog.getRightButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ignoreReminder(task.id);
                                dialog.dismiss();
                            }
                        });
                        // No dialog is shown while the activity is finishing.
                        if (!activity.isFinishing()) {
                            dialog.show();
                        }
                    }
                });
                buttonReply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearSelection();
                        // Replies are allowed only while replyCount is below 5; for example, 4
                        // goes on to the checks and 5 shows the limit hint.
                        if (task.replyCount < 5) {
                            // An empty plate number shows the not-member hint without contacting
                            // the server.
                            if (TextUtils.isEmpty(task.plateNum)) {
                                HintDialog dialog = new HintDialog(activity, "用户不是会员或没有绑定微信");
                                if (!activity.isFinishing()) {
                                    dialog.show();
                                }
                            } else {
                                verifyAndOpen(task);
                            }
                        } else {
                            HintDialog dialog = new HintDialog(activity, "回复次数不能超过五次");
                            if (!activity.isFinishing()) {
                                dialog.show();
                            }
                        }
                    }
                });
            }
        };
        listView.setAdapter(adapter);
    }

    private void verifyAndOpen(final ProjectCycleTask task) {
        // Only one binding check runs at a time; the loading dialog is local to this call and is
        // cancelled when the result arrives.
        if (verifyTask == null) {
            final LoadingDialog dialog = new LoadingDialog(activity);
            dialog.show();
            verifyTask = new CheckPlateBindThread(appContext,
                    new CheckPlateBindThread.PlateBindListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onResult(final Result result) {
                            // Cleared on the callback's thread before the UI work is posted, so a
                            // new check can start before this result is shown.
                            verifyTask = null;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.cancel();
                                    // Status 200 opens the reminder screen, 300 shows the
                                    // not-member-or-not-bound hint, and any other code goes to the
                                    // result's own error handler.
                                    if (result.statusCode == 200) {
                                        openCarFragment(task);
                                    } else if (result.statusCode == 300) {
                                        HintDialog dialog = new HintDialog(activity, "用户不是会员或没有绑定微信");
                                        if (!activity.isFinishing()) {
                                            dialog.show();
                                        }
                                    } else {
                                        result.handleError(activity);
                                    }
                                }
                            });
                        }
                    }, task.plateNum);
            verifyTask.start();
        }
    }

    private void openCarFragment(ProjectCycleTask task) {
        // The task is passed to the hosted fragment as marshalled parcel bytes
        Parcel p = Parcel.obtain();
        task.writeToParcel(p);
        // Rewound after writing; the receiving side gets only a byte array, which has to be read
        // back in the field order that writeToParcel used.
        p.setDataPosition(0);

        Intent intent = new Intent(activity, SmartFragmentActivity.class);
        // Names the fragment class that SmartFragmentActivity is asked to host, with the task
        // bytes under "extra_data".
        intent.putExtra("extra_fragment_class_name", RemindProjectFragment.class.getName());
        intent.putExtra("extra_data", p.marshall());
        // The parcel can be recycled here because marshall has already returned its bytes as a
        // separate array.
        p.recycle();
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }


    /**
     * Collapses every row, and redraws only if at least one row was expanded.
     */
    private void clearSelection() {
        boolean modified = false;
        for (ProjectCycleTask task : projects) {
            if (task.expanded) {
                modified = true;
            }
            task.expanded = false;
        }
        if (modified) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows a loading dialog held in a field and closes the reminder with the given id; on success
     * it shows a toast and reloads the list so the rows match the server.
     */
    private void ignoreReminder(long id) {
        if (remindTask == null) {
            loadingDialog = new LoadingDialog(getActivity());
            loadingDialog.show();
            remindTask = new FinishProjectCycleTaskThread(appContext,
                    new FinishProjectCycleTaskThread.ProjectCycleFinishListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onResult(final Result result) {
                            // Cleared before the UI work is posted, which allows the next ignore
                            // request.
                            remindTask = null;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingDialog.dismiss();
                                    if (result.statusCode == 200) {
                                        CommonUtils.showToast(appContext, "已关闭该提醒！");
                                        loadProjects();
                                    } else {
                                        result.handleError(activity);
                                    }
                                }
                            });
                        }
                    }, id);
            remindTask.start();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        clearSelection();
        Intent intent = new Intent(getActivity(), CarInfoActivity.class);
        // Passes only the plate number of the tapped row to the car info screen.
        intent.putExtra("extra_car_plate", projects.get(position).plateNum);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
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
     * Runs at most one query at a time, so a refresh tap during a load is ignored.
     */
    private void loadProjects() {
        if (listTask == null) {
            listTask = new QueryProjectCycleTasksThread(appContext,
                    new QueryProjectCycleTasksThread.ProjectCycleTasksListener() {
                        @Override
                        public void onStart() {
                            // The spinner animation and loading text are posted to the UI thread,
                            // like every other view change in these callbacks.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshButton.startAnimation(AnimationUtils.loadAnimation(appContext, R.anim.rotate_circle));
                                    emptyView.setText("正在加载中...");
                                }
                            });
                        }

                        @Override
                        public void onResult(final Result result, final List<ProjectCycleTask> tasks) {
                            listTask = null;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The spinner stops and the empty text resets whether the
                                    // query succeeded or failed.
                                    refreshButton.clearAnimation();
                                    emptyView.setText("无");
                                    if (result.statusCode == 200) {
                                        // Earliest expiry first
                                        Collections.sort(tasks, new Comparator<ProjectCycleTask>() {
                                            @Override
                                            public int compare(ProjectCycleTask task1, ProjectCycleTask task2) {
                                                // Returns -1, 0 or 1 by direct comparison; for
                                                // example, expiry 100 against 200 gives -1, so 100
                                                // sorts first.
                                                if (task1.expireTime == task2.expireTime) {
                                                    return 0;
                                                } else if (task1.expireTime > task2.expireTime) {
                                                    return 1;
                                                } else {
                                                    return -1;
                                                }
                                            }
                                        });
                                        // Refilled in place because the adapter holds this same
                                        // list object; notifyDataSetChanged then redraws the rows.
                                        projects.clear();
                                        projects.addAll(tasks);
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        // On failure, the previously loaded rows stay on screen.
                                        result.handleError(activity);
                                    }
                                }
                            });
                        }
                    });
            listTask.start();
        }
    }
}
