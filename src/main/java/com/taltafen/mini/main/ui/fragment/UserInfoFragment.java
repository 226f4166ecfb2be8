/*
 * Read-only profile screen showing the user's name and a stored login value. The name comes from
 * the host activity's Intent extra extra_name in onAttach. The second value is read from
 * SmartPrefs under login_username. Both are written once in initViews when the view is created and
 * are not refreshed later. The action bar back button finishes the host activity.
 */
package com.taltafen.mini.main.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.prefs.SmartPrefs;

public class UserInfoFragment extends BaseFragment {

    private static final String TAG = UserInfoFragment.class.getSimpleName();

    private Context appContext;
    private Activity activity;

    private TextView userNameText;
    private TextView userPhoneText;

    private String userName;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        appContext = activity.getApplicationContext();
        // Read once on attach; if the extra is missing this is null and the name view shows no
        // text.
        userName = this.activity.getIntent().getStringExtra("extra_name");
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
        View view = inflater.inflate(R.layout.fragment_user_info, container, false);

        initViews(view);

        // Same BaseFragment pattern: if already visible, onShow runs once the view exists.
        viewCreated = true;
        if (visible) {
            onShow();
        }
        return view;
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
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    private void initViews(View fragmentView) {
        ActionBar actionBar = (ActionBar) fragmentView.findViewById(R.id.action_bar);
        actionBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity() is checked at click time, so a click after the fragment detaches
                // does nothing.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                    activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                }
            }
        });

        userNameText = (TextView) fragmentView.findViewById(R.id.user_name);
        userPhoneText = (TextView) fragmentView.findViewById(R.id.user_phone);

        userNameText.setText(userName);
        // Shows "" when no login_username has been stored.
        userPhoneText.setText(SmartPrefs.getString2(appContext, "login_username", ""));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
