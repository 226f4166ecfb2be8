/*
 * Base for the hosted fragments. It tracks whether the fragment is shown (visible) and whether its
 * view exists (viewCreated), and by default it leaves back presses to the host activity.
 */
package com.taltafen.mini.main.ui.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    public boolean visible = false;
    public boolean viewCreated = false;

    public void onShow() {
        visible = true;
    }

    public void onHide() {
        visible = false;
    }

    /**
     * 后退事件处理
     *
     * @return true: 后退事件已被处理, 否则: 后退事件未被处理
     */
    public boolean consumeBackPress() {
        return false;
    }

    @Override
    public void onDestroyView() {
        viewCreated = false;
        super.onDestroyView();
    }
}
