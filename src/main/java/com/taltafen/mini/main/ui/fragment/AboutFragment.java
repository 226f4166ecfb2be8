/*
 * Shows a close button and the app's version name. onAttach stores the host activity, and
 * initViews later uses it to read the package info. That order holds because onCreateView runs
 * after attach. The close button finishes the host activity with a slide-right animation. onShow
 * uses the visible and viewCreated flags from BaseFragment, but beyond setting visible it does
 * nothing here.
 */
package com.taltafen.mini.main.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.main.ui.widget.ActionBar;

public class AboutFragment extends BaseFragment {

    private static final String TAG = AboutFragment.class.getSimpleName();

    private Activity activity;
    private Context appContext;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;
        appContext = activity.getApplicationContext();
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
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);

        initViews(rootView);

        // viewCreated is set before visible is checked, so an onShow call that arrived before the
        // view existed can now run past its viewCreated guard.
        viewCreated = true;
        if (visible) {
            onShow();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Cleared so that an onShow call after the view is gone stops at the viewCreated check.
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onShow() {
        super.onShow();
        if (!viewCreated) {
            return;
        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    private void initViews(View rootView) {
        ActionBar actionBar = ((ActionBar) rootView.findViewById(R.id.action_bar));
        actionBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getActivity is read at click time rather than the stored field, so a click after
                // detach does nothing.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                    activity.overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
                }
            }
        });

        // This placeholder remains if the package lookup throws. If versionName is null,
        // String.format prints the text null.
        String version = "未知";
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception e) {
        }

        TextView versionView = (TextView) rootView.findViewById(R.id.version);
        // A version name such as 1.2 becomes the text "版本: 1.2".
        versionView.setText(String.format("版本: %s", version));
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
