/*
 * Builds a new package from a name, a price and a list of project items, creates it on the server,
 * and returns it to the hosting activity. Items are added by opening AddProjectFragment2 inside
 * SmartFragmentActivity with request code 2. The chosen project comes back as a marshalled Parcel
 * and is appended to PackageItemAdapter. On submit the name, price and items are checked, and the
 * items are sent as a Gson JSON array through CreatePackageTask. After a 200 response a
 * PackageBean is marshalled into the result intent and the activity finishes.
 */
package com.taltafen.mini.business.ui.member;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.PackageBean;
import com.taltafen.mini.business.a.b.PackageItem;
import com.taltafen.mini.business.a.b.ParcelItem;
import com.taltafen.mini.business.request.CreatePackageTask;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.activity.SmartFragmentActivity;
import com.taltafen.mini.main.ui.dialog.DeleteConfirmDialog;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.main.ui.widget.AtMostListView;
import com.taltafen.mini.model.ItemsList;
import com.taltafen.mini.response.ResponseCreatePackage;
import com.taltafen.mini.util.CommonUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NewPackageFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = NewPackageFragment.class.getSimpleName();

    /**
     * The host activity saved in onAttach; the delete dialog and returnResult use it rather than
     * getActivity.
     */
    private Activity activity;
    private Context context;

    private EditText nameEdit;
    private EditText priceEdit;

    /**
     * name and price hold the values read on the last submit; the request callback gets them as
     * copies in final parameters.
     */
    private String name;
    private double price;
    private InputMethodManager inputMethodManager;

    private AtMostListView carList;
    private PackageItemAdapter adapter;

    /**
     * Non-null while a create request is in flight; createPackage ignores calls until onResult
     * clears it.
     */
    private CreatePackageTask createTask = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        this.context = activity.getApplicationContext();
        if (activity.getIntent() == null) {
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
        View view = inflater.inflate(R.layout.fragment_new_package, container, false);
        initViews(view);

        /* Fragment加载结束 */
        viewCreated = true;
        // viewCreated and visible come from BaseFragment; if the fragment became visible before
        // its view existed, onShow runs now.
        if (visible) {
            onShow();
        }

        return view;

    }

    @Override
    public void onDestroyView() {
        // Reset before super so that a later onShow does not treat the destroyed view as ready.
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
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                    activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                }
            }
        });

        nameEdit = (EditText) view.findViewById(R.id.package_name);
        priceEdit = (EditText) view.findViewById(R.id.package_price);

        /* 弹出键盘 */
        nameEdit.requestFocus();
        // Shows the keyboard 500 ms after focus is requested. The task cancels its Timer after the
        // single run so that the timer thread ends.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                inputMethodManager = (InputMethodManager) nameEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(nameEdit, 0);
                timer.cancel();

            }
        }, 500);


        carList = (AtMostListView) view.findViewById(R.id.list_car);

        TextView emptyView = (TextView) view.findViewById(R.id.list_empty_view);
        emptyView.setOnClickListener(this);
        // The empty view appears while the adapter has no items; tapping it opens the project
        // picker, as new_project does.
        carList.setEmptyView(emptyView);

        adapter = new PackageItemAdapter(getActivity());

        carList.setAdapter(adapter);
        adapter.setListener(new PackageItemAdapter.OnItemDeleteListener() {
            @Override
            public void onDelete(final PackageItem item) {
                // Deletion asks first; the item is removed from the adapter only when the dialog's
                // right button is pressed.
                DeleteConfirmDialog dialog = new DeleteConfirmDialog(activity, item.name);
                final DeleteConfirmDialog dlg = dialog;
                dlg.getRightButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adapter.removeItem(item);
                        dlg.dismiss();
                    }
                });

                // Not showing the dialog over a finishing activity avoids a window error.
                if (!activity.isFinishing()) {
                    dlg.show();
                }
            }
        });

        view.findViewById(R.id.vip_category_container).setOnClickListener(this);
        view.findViewById(R.id.new_project).setOnClickListener(this);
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
            case R.id.list_empty_view:
            case R.id.new_project:
                Intent intent = new Intent(getActivity(), SmartFragmentActivity.class);
                intent.putExtra("extra_fragment_class_name", AddProjectFragment2.class.getName());


                // The names of the items already in the list go to the picker as extra_data.
                ArrayList<String> ids = adapter.getItemNames();
                intent.putStringArrayListExtra("extra_data", ids);

                // Request code 2 is the one case onActivityResult handles.
                startActivityForResult(intent, 2);
                this.getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

                break;

            case R.id.btn_submit:

                try {
                    // The name is trimmed, so a name made only of spaces is refused as empty.
                    name = nameEdit.getText().toString().trim();

                } catch (Exception e) {
                    // ignore
                }
                if (TextUtils.isEmpty(name)) {
                    CommonUtils.showToast(context, "名称不能为空");
                    break;
                }

                try {
                    // A price that is empty or does not parse is refused. Only negative prices
                    // are rejected after that; 0 is allowed.
                    price = Double.valueOf(priceEdit.getText().toString());
                } catch (Exception e) {
                    CommonUtils.showToast(context, "请输入有效的数字");
                    break;
                }
                // For example, -1 is refused and 0 is accepted.
                if (price < 0) {
                    CommonUtils.showToast(context, "售价必须大于等于0");
                    break;
                }

                ItemsList items = new ItemsList();
                List<ItemsList.ItemsListBean> list = new ArrayList<>();
                // Each adapter entry becomes a bean with its name and its count cast to long; the
                // item id is not included in the request.
                for (PackageItem entry : adapter.getItems()) {
                    ItemsList.ItemsListBean item = new ItemsList.ItemsListBean();
                    item.setName(entry.name);
                    item.setCount((long) entry.count);
                    list.add(item);
                }
                items.setItemsListBeen(list);
                // Checked after the loop: a package with no items is refused.
                if(list.size() == 0){
                    CommonUtils.showToast(context, "请至少选择一个项目");
                    break;
                }

                // The items are sent as a JSON array of the beans; the same string is later stored
                // in the returned PackageBean.
                createPackage(name, price, new Gson().toJson(list));

                break;

            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 2 is handled; other codes fall through and do nothing.
        switch(requestCode) {
            /* 添加项目后返回当前位置 */
            case 2:
                if (Activity.RESULT_OK == resultCode) {
                    byte[] bs = data.getByteArrayExtra("extra_data");
                    Parcel parcel = Parcel.obtain();
                    parcel.unmarshall(bs, 0, bs.length);
                    // unmarshall leaves the read position at the end of the data, so it must be
                    // reset before readFromParcel.
                    parcel.setDataPosition(0);

                    ParcelItem result = new ParcelItem();
                    result.readFromParcel(parcel);
                    // The parcel is recycled only after the data has been read into ParcelItem.
                    parcel.recycle();

                    // Copies the project's name and id and the chosen count into the list entry
                    // that the adapter shows.
                    PackageItem packageItem = new PackageItem();
                    packageItem.name = result.project.name;
                    packageItem.id = result.project.id;
                    packageItem.count = result.count;

                    adapter.addItem(packageItem);
                }

        }
    }


    private void createPackage(final String name, final double price, final String items) {


        // Ignores repeated submits while a request is pending.
        if (createTask == null) {

            createTask = new CreatePackageTask(getActivity(), new CreatePackageTask.Callback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onResult(final Result result, final ResponseCreatePackage response) {
                    // Cleared first so that a retry is possible after an error or a duplicate
                    // name.
                    createTask = null;

                    final Activity activity = getActivity();
                    // getActivity returns null once the fragment is detached; in that case the
                    // result is dropped.
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result.statusCode == 200) {
                                    // The id comes from the server response, while the name, price
                                    // and items are the values that were sent.
                                    int id = response.getPackage_id();

                                    PackageBean pkg = new PackageBean();
                                    pkg.name = name;
                                    pkg.id = id;
                                    pkg.price = price;
                                    pkg.items = items;

                                    returnResult(pkg);
                                } else if (result.statusCode == 302) {
                                    CommonUtils.showToast(activity, "套餐名字重复");
                                } else {
                                    result.handleError(activity);
                                }
                            }
                        });

                    }
                }
            }, name, String.valueOf(price), items);
            createTask.start();
        }
    }

    /* 返回结果 */
    private void returnResult(PackageBean result) {
        // The package is written to a Parcel, and its position is reset so that marshall captures
        // the data from the start.
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel);
        parcel.setDataPosition(0);

        Intent data = new Intent();
        data.putExtra("extra_data", parcel.marshall());
        // marshall has already produced the byte array, so the parcel can be recycled before the
        // intent is delivered.
        parcel.recycle();

        /* 设置返回状态 */
        activity.setResult(Activity.RESULT_OK, data);
        // The caller receives RESULT_OK with the bytes under extra_data and must unmarshall them
        // the same way onActivityResult does here.
        activity.finish();
        activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
