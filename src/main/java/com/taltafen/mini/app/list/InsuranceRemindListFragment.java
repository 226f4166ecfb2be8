/*
 * Shows insurance renewal reminders loaded by a background query thread, sorted by expiry time,
 * with a popup menu on each row for replying, renewing or closing the reminder. Loading starts
 * from onShow once the view exists. The worker's result is copied on the UI thread into the
 * reminders list that the adapter reads, and then the adapter is notified. Each of the three
 * request kinds keeps its thread in a field that is non-null while the request runs, so a second
 * request of that kind is ignored until the first reports back. Renewing opens a detail screen
 * with request code 1. On RESULT_OK the returned task id goes to a reload, which marks the
 * matching row as updated so that renewing it again only shows a hint.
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
import com.taltafen.mini.b.model.InsuranceRemindModel;
import com.taltafen.mini.b.request.CheckPlateBindThread;
import com.taltafen.mini.b.request.FinishInsuranceTaskThread;
import com.taltafen.mini.b.request.QueryInsuranceTasksThread;
import com.taltafen.mini.business.ui.activity.CarInfoActivity;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.activity.SmartFragmentActivity;
import com.taltafen.mini.main.ui.dialog.DeleteConfirmDialog;
import com.taltafen.mini.main.ui.dialog.HintDialog;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.main.ui.widget.LoadingDialog;
import com.taltafen.mini.ui.popup.ActionPopupWindow;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.DateUtils;
import com.taltafen.mini.util.adapter.DelegatingListAdapter;
import com.taltafen.mini.util.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Also serves as the list's item click listener, which opens car info for the tapped row's plate.
 */
public class InsuranceRemindListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = InsuranceRemindListFragment.class.getSimpleName();

    private Context context;
    private Activity activity;
    private ListView listView;
    private DelegatingListAdapter<InsuranceRemindModel> adapter;
    /**
     * This same list object is handed to the adapter in bindViews. Loads clear and refill it in
     * place rather than assigning a new list.
     */
    private List<InsuranceRemindModel> reminders = new ArrayList<InsuranceRemindModel>();
    private TextView emptyView;
    private ImageButton refreshButton;
    /**
     * Created and shown by ignoreRemind and dismissed in its result callback. Because closeTask
     * blocks a second close, the field still holds the dialog shown for the running request.
     */
    private LoadingDialog loadingDialog;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // The application context is used for the worker threads, toasts and menu inflation. The
        // activity itself is kept for dialogs, navigation and runOnUiThread.
        this.context = activity.getApplicationContext();
    }

    @Override
    public void onDestroy() {
        // Closes the menu popup if it is open, so it is not left showing after the fragment is
        // destroyed.
        dismissMenu();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_insurance_remind_list, container, false);
        bindViews(view);

        // The flag must be set before the visibility check, because onShow only loads when
        // viewCreated is true. If the fragment became visible before its view existed, the first
        // load starts here.
        viewCreated = true;
        if (visible) {
            onShow();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Once this is cleared, onShow no longer starts loads that would write into torn-down
        // views.
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onShow() {
        super.onShow();
        if (viewCreated) {
            // Passing 0 marks no row as updated, because loadReminders only matches ids greater
            // than 0.
            loadReminders(0);
        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    private void bindViews(View view) {
        ActionBar actionBar = (ActionBar) view.findViewById(R.id.action_bar);
        actionBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
                activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

        // The returned button is kept so that loadReminders can spin it while a request is
        // running.
        refreshButton = actionBar.addRightImageButton(R.drawable.ic_action_refresh, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadReminders(0);
            }
        });

        listView = (ListView) view.findViewById(android.R.id.list);
        emptyView = (TextView) view.findViewById(R.id.list_empty_view);
        // The empty view appears whenever the adapter has no rows. loadReminders switches its text
        // between the loading message and "无".
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);

        adapter = new DelegatingListAdapter<InsuranceRemindModel>(getActivity(), reminders, R.layout.list_item_insurance_remind) {

            @Override
            public void convert(ViewHolder holder, final InsuranceRemindModel item) {
                TextView plateNum = (TextView) holder.findView(R.id.plate_num);
                TextView name = (TextView) holder.findView(R.id.name);
                TextView phone = (TextView) holder.findView(R.id.phone);
                TextView carModel = (TextView) holder.findView(R.id.model);
                TextView expire = (TextView) holder.findView(R.id.expire);
                TextView remark = (TextView) holder.findView(R.id.remark);

                // Plates starting with "T" show the temporary-plate label instead of the number.
                // plateNum must be non-null here, because startsWith is called on it directly.
                plateNum.setText(item.plateNum.startsWith("T") ? "临牌" : item.plateNum);
                name.setText(item.name);
                phone.setText(item.phone);
                // The outer trim removes the joining space when one part is blank. For example,
                // brand "" and model "X5" gives "X5", not " X5".
                carModel.setText((item.brand.trim() + " " + item.carModel.trim()).trim());
                // expireTime is multiplied by 1000 before formatting, so it holds seconds; for
                // example 1500000000 becomes 1500000000000 ms.
                expire.setText(DateUtils.formatDateDash(1000L * item.expireTime));
                remark.setText(item.remark);

                final ImageView btnOption = (ImageView) holder.findView(R.id.btn_option);
                // The listener is re-set on every bind because row views are reused. It captures
                // this row's item, so the menu acts on the row that was tapped.
                btnOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMenu(v, item);
                    }
                });
            }

        };
        listView.setAdapter(adapter);
    }

    /**
     * Asks CheckPlateBindThread whether the plate is bound to a member. While a check is running,
     * bindTask is non-null and further calls do nothing. The loading dialog is local, so each
     * callback cancels the dialog that belongs to its own request.
     */
    private void checkMemberBinding(final InsuranceRemindModel model) {
        if (bindTask == null) {
            final LoadingDialog dialog = new LoadingDialog(activity);
            dialog.show();

            bindTask = new CheckPlateBindThread(context, new CheckPlateBindThread.PlateBindListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onResult(final Result result) {
                    // The field is cleared on the worker's callback, before posting to the UI
                    // thread, so a new check can start as soon as this result arrives.
                    bindTask = null;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.cancel();
                            // Status 200 opens the detail screen, 300 shows the not-a-member hint,
                            // and any other status goes to Result.handleError.
                            if (result.statusCode == 200) {
                                openDetail(model);
                            } else if (result.statusCode == 300) {
                                // This local shadows the loading dialog above, which has already
                                // been cancelled.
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
            }, model.plateNum);
            bindTask.start();
        }
    }

    private void openDetail(InsuranceRemindModel model) {
        // The model is written into a Parcel and rewound to position 0. The receiving fragment
        // gets the raw bytes and must read them back in the same order writeToParcel wrote them.
        Parcel parcel = Parcel.obtain();
        model.writeToParcel(parcel);
        parcel.setDataPosition(0);

        Intent intent = new Intent(activity, SmartFragmentActivity.class);
        // SmartFragmentActivity hosts the fragment named in this extra. The model travels as the
        // marshalled byte array under "extra_data".
        intent.putExtra("extra_fragment_class_name", InsuranceDetailFragment2.class.getName());
        intent.putExtra("extra_data", parcel.marshall());
        // The parcel can be recycled here because marshall has already returned its bytes as a
        // separate array held by the intent.
        parcel.recycle();
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Each of these request fields is non-null only while its request runs. Its starter method
     * returns early if it is set, and its result callback sets it back to null.
     */
    private QueryInsuranceTasksThread loadTask;
    private FinishInsuranceTaskThread closeTask;
    private CheckPlateBindThread bindTask;
    /**
     * The popup is built once in showMenu and reused for every row. menuListener holds the row the
     * popup currently acts on.
     */
    private ActionPopupWindow menuPopup;
    private MenuClickListener menuListener;

    /**
     * Does nothing when the popup was never created or is already hidden, so lifecycle and click
     * paths can call it freely.
     */
    private void dismissMenu() {
        if (menuPopup != null && menuPopup.isShowing()) {
            menuPopup.dismiss();
        }
    }

    /**
     * Closes the reminder with this id on the server. On status 200 it shows a toast and reloads
     * with id 0. Calls made while a close is pending are ignored.
     */
    private void ignoreRemind(long id) {
        if (closeTask == null) {
            loadingDialog = new LoadingDialog(getActivity());
            loadingDialog.show();

            closeTask = new FinishInsuranceTaskThread(context, new FinishInsuranceTaskThread.InsuranceFinishListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onResult(final Result result) {
                    closeTask = null;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            if (result.statusCode == 200) {
                                CommonUtils.showToast(context, "已关闭该提醒！");
                                loadReminders(0);
                            } else {
                                result.handleError(activity);
                            }
                        }
                    });
                }
            }, id);
            closeTask.start();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Any open menu is closed before leaving. The position indexes the reminders list
        // directly.
        dismissMenu();
        Intent intent = new Intent(getActivity(), CarInfoActivity.class);
        intent.putExtra("extra_car_plate", reminders.get(position).plateNum);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * id is the task id returned by the renewal screen. Rows whose id matches it are flagged as
     * updated after the load. onStart posts the spinner and loading text, and onResult stops both.
     */
    private void loadReminders(final long id) {
        if (loadTask == null) {
            loadTask = new QueryInsuranceTasksThread(context, new QueryInsuranceTasksThread.InsuranceTasksListener() {
                @Override
                public void onStart() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_circle));
                            emptyView.setText("正在加载中...");
                        }
                    });
                }

                @Override
                public void onResult(final Result result, final List<InsuranceRemindModel> reminders) {
                    loadTask = null;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshButton.clearAnimation();
                            emptyView.setText("无");
                            if (result.statusCode == 200) {
                                // Sorts ascending by expireTime, soonest first. Expiry 100 comes
                                // before 200. Comparing with == and > yields -1, 0 or 1, whereas
                                // subtracting the longs and casting to int could flip the sign.
                                Collections.sort(reminders, new Comparator<InsuranceRemindModel>() {
                                    @Override
                                    public int compare(InsuranceRemindModel objLhs, InsuranceRemindModel objRhs) {
                                        return (objLhs.expireTime == objRhs.expireTime) ? 0 : (objLhs.expireTime > objRhs.expireTime) ? 1 : -1;
                                    }

                                });
                                // Only ids greater than 0 can match. For example,
                                // loadReminders(42) sets updated on the row with id 42, and
                                // loadReminders(0) marks nothing.
                                for (InsuranceRemindModel model : reminders) {
                                    if (id > 0 && model.id == id) {
                                        model.updated = true;
                                    }
                                }
                                // The callback parameter shadows the field, so the field is
                                // reached through the qualified this.
                                InsuranceRemindListFragment.this.reminders.clear();
                                InsuranceRemindListFragment.this.reminders.addAll(reminders);
                                adapter.notifyDataSetChanged();
                            } else {
                                result.handleError(activity);
                            }
                        }
                    });
                }
            });
            loadTask.start();
        }
    }

    /**
     * 保险续费菜单显示
     */
    private void showMenu(View targetView, InsuranceRemindModel model) {
        // The first call inflates the menu layout and wires all three buttons to one shared
        // listener.
        if (menuPopup == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_insurance_remind_menu, null, false);

            menuListener = new MenuClickListener();
            view.findViewById(R.id.btn_reply).setOnClickListener(menuListener);
            view.findViewById(R.id.btn_renewalfee).setOnClickListener(menuListener);
            view.findViewById(R.id.btn_done).setOnClickListener(menuListener);
            menuPopup = new ActionPopupWindow(view, null);
        }
        // The model is set on every call because the popup and its listener are shared by all
        // rows.
        menuListener.setModel(model);
        menuPopup.showAtAnchor(targetView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the startActivityForResult call in the renew action. If
        // "tasks_id" is absent it falls back to 0, which marks no row.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            loadReminders(data.getLongExtra("tasks_id", 0));
        }
    }

    /**
     * 保险续费菜单点击监听
     */
    class MenuClickListener implements View.OnClickListener {
        /**
         * Holds the row last passed to showMenu. onClick shows an error toast while it is null.
         */
        private InsuranceRemindModel model;

        public void setModel(InsuranceRemindModel model) {
            this.model = model;
        }

        @Override
        public void onClick(View v) {
            if (model == null) {
                CommonUtils.showToast(context, "数据错误!");
                return;
            }
            switch (v.getId()) {
                case R.id.btn_reply:
                    dismissMenu();
                    // An empty plate shows the not-a-member hint without asking the server. This
                    // is the same hint as status 300 from checkMemberBinding.
                    if (TextUtils.isEmpty(model.plateNum)) {
                        HintDialog dialog = new HintDialog(activity, "用户不是会员或没有绑定微信");
                        if (!activity.isFinishing()) {
                            dialog.show();
                        }
                    } else {
                        checkMemberBinding(model);
                    }
                    break;
                // 投保保险
                case R.id.btn_renewalfee:
                    dismissMenu();
                    // A row flagged by a reload after a successful renewal shows a success hint
                    // instead of opening the renewal screen again.
                    if (model.updated) {
                        new HintDialog(activity, R.string.update_insurance_success).show();
                    } else {

                        Intent intent = new Intent(activity, SmartFragmentActivity.class);
                        intent.putExtra("extra_fragment_class_name", InsuranceDetailFragment.class.getName());
                        intent.putExtra("InsuranceDetail_EXTRA", model);
                        // Request code 1 is the value onActivityResult checks before reloading
                        // with the returned task id.
                        activity.startActivityForResult(intent, 1);
                        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    }
                    break;
                // 关闭提醒
                case R.id.btn_done:
                    dismissMenu();
                    // The confirm dialog is titled with the plate. Its right button closes the
                    // reminder through ignoreRemind and then dismisses the dialog.
                    final DeleteConfirmDialog dialog = new DeleteConfirmDialog(activity, String.format("%s", model.plateNum));
                    dialog.setMessage("确定忽略此提醒？");
                    TextView rightButton = dialog.getRightButton();
                    rightButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ignoreRemind(model.id);
                            dialog.dismiss();
                        }
                    });
                    if (!activity.isFinishing()) {
                        dialog.show();
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
