/*
 * Scroll listener that records in onScroll whether the list has reached its end, then calls the
 * load-more callback once scrolling comes to rest there.
 */
package com.taltafen.mini.main.ui.widget;

import android.widget.AbsListView;

public class BottomScrollListener implements AbsListView.OnScrollListener {
    private boolean atBottom;
    private LoadMoreListener loadMoreListener;

    public interface LoadMoreListener {
        void onLoadMore();
    }

    public final void setLoadMoreListener(LoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            // The check runs only when the scroll state goes idle, so the callback fires after a
            // scroll stops, never during it.
            if (this.loadMoreListener != null && this.atBottom) {
                this.loadMoreListener.onLoadMore();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // This is true when the visible range reaches the second-to-last item or beyond. For
        // example, with 20 items, first 15 and 5 visible, 15 + 5 = 20 >= 19. An empty list never
        // counts as at the bottom.
        this.atBottom = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1;
    }

}
