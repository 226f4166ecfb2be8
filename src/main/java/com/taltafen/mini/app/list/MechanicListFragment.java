/*
 * Shows mechanic reminders loaded by a background query thread and sorted by expiry time. Each
 * row's option button expands an inline strip with reply and close buttons. Loads start from
 * onShow once the view exists and from the refresh button. The worker's result is copied on the UI
 * thread into the mechanics list and the adapter is notified. The expanded state lives in each
 * model's expanded flag: the option toggle collapses every other row, and clearSelection collapses
 * all rows before any action. Each request field is non-null while its request runs, and repeat
 * calls of that kind are ignored until the result returns.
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
import com.taltafen.mini.b.model.MechanicModel;
import com.taltafen.mini.b.request.CheckPlateBindThread;
import com.taltafen.mini.b.request.FinishMechanicTaskThread;
import com.taltafen.mini.b.request.QueryMechanicTasksThread;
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

/**
 * Also serves as the list's item click listener, which opens car info for the tapped row's plate.
 */
public class MechanicListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = MechanicListFragment.class.getSimpleName();

    private Context context;
    private Activity activity;
    private ListView listView;
    private DelegatingListAdapter<MechanicModel> adapter;
    /**
     * This same list object is handed to the adapter in bindViews. Loads clear and refill it in
     * place.
     */
    private List<MechanicModel> mechanics = new ArrayList<MechanicModel>();
    private TextView emptyView;
    private ImageButton refreshButton;
    /**
     * Shown by ignoreRemind and dismissed in its result callback. While that close request is
     * pending, the field holds the dialog shown for it.
     */
    private LoadingDialog loadingDialog;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // The application context is used for the worker threads and toasts. The activity is kept
        // for dialogs, navigation and runOnUiThread.
        this.context = activity.getApplicationContext();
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
        View view = inflater.inflate(R.layout.fragment_mechanic_list, container, false);
        bindViews(view);

        // Set before the visibility check, because onShow only loads when viewCreated is true. If
        // the fragment became visible before its view existed, the first load starts here.
        viewCreated = true;
        if (visible) {
            onShow();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Once this is cleared, onShow no longer starts loads into torn-down views.
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onShow() {
        super.onShow();
        if (viewCreated) {
            loadMechanics();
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

        // The button is kept so that loadMechanics can spin it while a request is running.
        refreshButton = actionBar.addRightImageButton(R.drawable.ic_action_refresh, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadMechanics();
            }
        });

        listView = (ListView) view.findViewById(android.R.id.list);
        emptyView = (TextView) view.findViewById(R.id.list_empty_view);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);

        adapter = new DelegatingListAdapter<MechanicModel>(getActivity(), mechanics, R.layout.list_item_mechanic) {

            @Override
            public void convert(final ViewHolder holder, final MechanicModel item) {
                TextView plateNum = (TextView) holder.findView(R.id.plate_num);
                TextView name = (TextView) holder.findView(R.id.name);
                TextView phone = (TextView) holder.findView(R.id.phone);
                TextView carModel = (TextView) holder.findView(R.id.model);
                TextView expire = (TextView) holder.findView(R.id.expire);
                TextView remark = (TextView) holder.findView(R.id.remark);

                // Plates starting with "T" show the temporary-plate label. plateNum must be
                // non-null, because startsWith is called on it directly.
                plateNum.setText(item.plateNum.startsWith("T") ? "临牌" : item.plateNum);
                name.setText(item.name);
                phone.setText(item.phone);
                // The outer trim removes the joining space when one part is blank. For example,
                // brand "" and model "X5" gives "X5".
                carModel.setText((item.brand.trim() + " " + item.carModel.trim()).trim());
                // expireTime is scaled by 1000, so it holds seconds; for example 1500000000
                // becomes 1500000000000 ms.
                expire.setText(DateUtils.formatDateDash(1000L * item.expireTime));
                remark.setText(item.remark);

                View buttons = holder.findView(R.id.btn_container);
                // Visibility is set from the model on every bind, because a reused row view may
                // still carry another row's state.
                buttons.setVisibility(item.expanded ? View.VISIBLE : View.GONE);
                ImageView btnOption = (ImageView) holder.findView(R.id.btn_option);
                btnOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //toggle this item's buttons and collapse all other items
                        for (int i = 0; i < items.size(); i++) {
                            if (i == holder.getPosition()) {
                                items.get(i).expanded = !items.get(i).expanded;
                            } else {
                                items.get(i).expanded = false;
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                });

                View btnDone = holder.findView(R.id.btn_done);
                View btnReply = holder.findView(R.id.btn_reply);
                btnDone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The strip is collapsed before the confirm dialog opens. The row's item
                        // is captured, so the close acts on this row's id.
                        clearSelection();
                        final DeleteConfirmDialog dialog = new DeleteConfirmDialog(activity, String.format("%s", item.plateNum));
                        dialog.setMessage("确定忽略此提醒？");
                        TextView rightButton = dialog.getRightButton();
                        rightButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ignoreRemind(item.id);
                                dialog.dismiss();
                            }
                        });
                        if (!activity.isFinishing()) {
                            dialog.show();
                        }
                    }
                });
                btnReply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The strip is collapsed first. An empty plate shows the not-a-member hint
                        // without contacting the server.
                        clearSelection();

                        if (TextUtils.isEmpty(item.plateNum)) {
                            HintDialog dialog = new HintDialog(activity, "用户不是会员或没有绑定微信");
                            if (!activity.isFinishing()) {
                                dialog.show();
                            }
                        } else {
                            checkMemberBinding(item);
                        }
                    }
                });
            }

        };
        listView.setAdapter(adapter);
    }

    /**
     * Asks CheckPlateBindThread whether the plate is bound to a member. Calls made while bindTask
     * is non-null do nothing. Each call's callback cancels its own local loading dialog.
     */
    private void checkMemberBinding(final MechanicModel model) {
        if (bindTask == null) {
            final LoadingDialog dialog = new LoadingDialog(activity);
            dialog.show();

            bindTask = new CheckPlateBindThread(context, new CheckPlateBindThread.PlateBindListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(final Result result) {
                    // The field is cleared before posting to the UI thread, so a new check can
                    // start as soon as this result arrives.
                    bindTask = null;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.cancel();
                            // Status 200 opens the reminder detail, 300 shows the not-a-member
                            // hint, and any other status goes to Result.handleError.
                            if (result.statusCode == 200) {
                                openDetail(model);
                            } else if (result.statusCode == 300) {
                                // This local shadows the loading dialog, which has already been
                                // cancelled above.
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

    private void openDetail(MechanicModel model) {
        // The bytes are read back by the detail fragment, which must read the fields in the same
        // order writeToParcel wrote them.
        Parcel parcel = Parcel.obtain();
        model.writeToParcel(parcel);
        parcel.setDataPosition(0);

        Intent intent = new Intent(activity, SmartFragmentActivity.class);
        // SmartFragmentActivity hosts the fragment named here. The model travels as marshalled
        // bytes under "extra_data".
        intent.putExtra("extra_fragment_class_name", RemindMechanicFragment.class.getName());
        intent.putExtra("extra_data", parcel.marshall());
        // The parcel can be recycled because marshall has already returned its bytes in a separate
        // array held by the intent.
        parcel.recycle();
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Each of these request fields is non-null only while its request runs. Its starter method
     * returns early if it is set, and its result callback sets it back to null.
     */
    private QueryMechanicTasksThread loadTask;
    private FinishMechanicTaskThread closeTask;
    private CheckPlateBindThread bindTask;

    /**
     * Collapses every row. The adapter is notified only if some row was expanded, so a list with
     * nothing expanded is not redrawn.
     */
    private void clearSelection() {
        boolean hasSelection = false;
        for (MechanicModel reminder : mechanics) {
            if (reminder.expanded) {
                hasSelection = true;
            }
            reminder.expanded = false;
        }
        if (hasSelection) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Closes the reminder with this id on the server. On status 200 it shows a toast and reloads
     * the list. Calls made while a close is pending are ignored.
     */
    private void ignoreRemind(long id) {
        if (closeTask == null) {
            loadingDialog = new LoadingDialog(getActivity());
            loadingDialog.show();

            closeTask = new FinishMechanicTaskThread(context, new FinishMechanicTaskThread.MechanicFinishListener() {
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
                                loadMechanics();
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
        // Any expanded strip is collapsed before leaving. The position indexes the mechanics list
        // directly.
        clearSelection();
        Intent intent = new Intent(activity, CarInfoActivity.class);
        intent.putExtra("extra_car_plate", mechanics.get(position).plateNum);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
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
     * onStart posts the spinning refresh icon and the loading text. onResult stops both, and on
     * status 200 it replaces the list contents.
     */
    private void loadMechanics() {
        if (loadTask == null) {
            loadTask = new QueryMechanicTasksThread(context, new QueryMechanicTasksThread.MechanicTasksListener() {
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
                public void onResult(final Result result, final List<MechanicModel> mechanics) {
                    loadTask = null;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshButton.clearAnimation();
                            emptyView.setText("无");
                            if (result.statusCode == 200) {
                                // Sorts ascending by expireTime, soonest first. Expiry 100 comes
                                // before 200. Comparing with == and > avoids the sign errors of
                                // subtracting longs and casting the result to int.
                                Collections.sort(mechanics, new Comparator<MechanicModel>() {
                                    @Override
                                    public int compare(MechanicModel objLhs, MechanicModel objRhs) {
                                        return (objLhs.expireTime == objRhs.expireTime) ? 0 : (objLhs.expireTime > objRhs.expireTime) ? 1 : -1;
                                    }

                                });
                                // The callback parameter shadows the field, so the field is
                                // reached through the qualified this.
                                MechanicListFragment.this.mechanics.clear();
                                MechanicListFragment.this.mechanics.addAll(mechanics);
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

}
