/*
 * Shows the statistics menu and opens one of five screens when an entry is tapped. onCreateView
 * inflates the layout, makes this fragment the click listener for the five entries and marks the
 * view as created, running onShow at once if the fragment is already visible; onDestroyView clears
 * that mark. onClick starts SmartFragmentActivity with the name of the fragment class it should
 * host, using the Activity stored in onAttach, and plays a slide-from-right transition.
 */
package com.taltafen.mini.inoutstat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltafen.mini.R;
import com.taltafen.mini.main.ui.activity.SmartFragmentActivity;
import com.taltafen.mini.main.ui.fragment.BaseFragment;

public class StatisticsFragment extends BaseFragment implements View.OnClickListener {
    private final static String TAG = StatisticsFragment.class.getSimpleName();

    /**
     * Set in onAttach; onClick needs it to start screens and set transitions, so clicks rely on
     * the fragment being attached.
     */
    private Activity activity;
    private Context appContext;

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
        View view = inflater.inflate(R.layout.fragment_statistics, container, false);
        bindClickListeners(view);

        // The flag is set before onShow runs because onShow tests it. Calling onShow here covers a
        // fragment that became visible before its view existed.
        viewCreated = true;
        if(visible) {
            onShow();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cleared so that a later onShow does not treat the destroyed view as present.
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

    /**
     * Every id must exist in fragment_statistics; otherwise findViewById returns null and setting
     * the listener throws a NullPointerException.
     */
    private void bindClickListeners(View view) {
        View tv_order_output = view.findViewById(R.id.order_output);
        tv_order_output.setOnClickListener(this);

        view.findViewById(R.id.inout_stat).setOnClickListener(this);

        view.findViewById(R.id.order_paytype).setOnClickListener(this);

        view.findViewById(R.id.tv_ticket_list).setOnClickListener(this);

        view.findViewById(R.id.tv_ticket_add).setOnClickListener(this);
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
        // A null view is ignored, and ids not listed fall through to the default case.
        if(v != null) {
            switch (v.getId()) {
                case R.id.order_output: {
                    Intent intent = new Intent(activity, SmartFragmentActivity.class);
                    // The hosted fragment is passed by its fully qualified class name under
                    // extra_fragment_class_name; the five cases differ only in this class.
                    intent.putExtra("extra_fragment_class_name", OrderOutputFragment.class.getName());
                    activity.startActivity(intent);
                    // overridePendingTransition must follow startActivity to apply to the
                    // transition that call starts.
                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

                    break;
                }
                case R.id.inout_stat: {
                    Intent intent = new Intent(activity, SmartFragmentActivity.class);
                    intent.putExtra("extra_fragment_class_name", InOutStatFragment.class.getName());
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

                    break;
                }
                case R.id.order_paytype: {
                    Intent intent = new Intent(activity, SmartFragmentActivity.class);
                    intent.putExtra("extra_fragment_class_name", OrderPayStatisticsFragment.class.getName());
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

                    break;
                }
                case R.id.tv_ticket_list: {
                    Intent intent = new Intent(activity, SmartFragmentActivity.class);
                    intent.putExtra("extra_fragment_class_name", TicketStatFragment.class.getName());
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

                    break;
                }
                case R.id.tv_ticket_add: {
                    Intent intent = new Intent(activity, SmartFragmentActivity.class);
                    intent.putExtra("extra_fragment_class_name", EditTicketFragment.class.getName());
                    // Only the add case also passes no_name, set to this class's simple name,
                    // StatisticsFragment.
                    intent.putExtra("no_name", StatisticsFragment.class.getSimpleName());
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

                    break;
                }
                default:
                    break;
            }
        }
    }
}
