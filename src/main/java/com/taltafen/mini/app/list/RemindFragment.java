/*
 * Reminder home screen showing three counts, with entries to the project, mechanic and insurance
 * reminder lists and a "设置" action bar item that opens RemindConfigFragment. The counts are filled
 * through a DataLoader each time the view is shown or the fragment resumes. Each tile opens its
 * list fragment inside SmartFragmentActivity, named by "extra_fragment_class_name", with a
 * slide-in animation.
 */
package com.taltafen.mini.app.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.main.ui.activity.MainActivity;
import com.taltafen.mini.main.ui.activity.SmartFragmentActivity;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.util.DataLoader;

public class RemindFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = RemindFragment.class.getSimpleName();

    private Context context;
    private Activity activity;

    private TextView projectCount;
    private TextView mechanicCount;
    private TextView insuranceCount;

    /**
     * Created in onAttach with the activity, so it exists before onCreateView can trigger
     * refreshCounts.
     */
    private DataLoader counter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity.getApplicationContext();
        this.activity = activity;
        counter = new DataLoader(activity);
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
        View rootView = inflater.inflate(R.layout.fragment_remind, container, false);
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
            refreshCounts();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the view as present and reloads the counts on every resume, such as when coming
        // back from a list or settings screen. onShow may also refresh, so the counts can load
        // twice.
        viewCreated = true;
        refreshCounts();
    }

    private void refreshCounts() {
        try {
            // The host must be a MainActivity for getRemindRedPoint. Any exception, including a
            // failed cast under another host, is caught and ignored, and the counts then keep
            // their current text.
            MainActivity activity = (MainActivity) getActivity();
            counter.loadAndShow(activity.getRemindRedPoint(), projectCount, mechanicCount, insuranceCount);
        } catch (Exception e){

        }

    }

    @Override
    public void onHide() {
        super.onHide();
    }

    private void initViews(View v) {
        ActionBar actionBar = (ActionBar) v.findViewById(R.id.action_bar);
        // Started without a result request. Changes made in settings show up here through the
        // refresh in onResume.
        actionBar.addRightTextItem("设置", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SmartFragmentActivity.class);
                intent.putExtra("extra_fragment_class_name", RemindConfigFragment.class.getName());
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });

        projectCount = (TextView) v.findViewById(R.id.project_count);
        mechanicCount = (TextView) v.findViewById(R.id.mechanic_count);
        insuranceCount = (TextView) v.findViewById(R.id.insurance_count);

        v.findViewById(R.id.project).setOnClickListener(this);
        v.findViewById(R.id.mechanic).setOnClickListener(this);
        v.findViewById(R.id.insurance).setOnClickListener(this);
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
                case R.id.project: {
                    // All three tiles follow the same pattern: start SmartFragmentActivity with
                    // the target fragment's class name, then slide in from the right.
                    Intent intent = new Intent(getActivity(), SmartFragmentActivity.class);
                    intent.putExtra("extra_fragment_class_name", ProjectListFragment.class.getName());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;
                }
                case R.id.mechanic: {
                    Intent intent = new Intent(getActivity(), SmartFragmentActivity.class);
                    intent.putExtra("extra_fragment_class_name", MechanicListFragment.class.getName());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;
                }
                case R.id.insurance: {
                    Intent intent = new Intent(getActivity(), SmartFragmentActivity.class);
                    intent.putExtra("extra_fragment_class_name", InsuranceRemindListFragment.class.getName());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;
                }
            }
        }
    }

}
