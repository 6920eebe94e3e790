package com.quaravia.xiuxiu.classifyActivity;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 整屏一页的纵向列表：每次滑动停在一页上，并告诉监听者哪一页显示了、哪一页离开了。
 */
public class ShowContentRvLayoutManager extends LinearLayoutManager {
    private final PagerSnapHelper pagerSnapHelper = new PagerSnapHelper();
    private OnPageChangedListener onPageChangedListener;
    private RecyclerView recyclerView;
    private boolean initComplete;
    private boolean scrolling;
    private int lastDy;

    /**
     * Only pages that scroll out of sight are released; views that a data change rebinds are not.
     */
    private final RecyclerView.OnChildAttachStateChangeListener childAttachStateListener =
            new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(@NonNull View view) {
                }

                @Override
                public void onChildViewDetachedFromWindow(@NonNull View view) {
                    // Called before the view leaves, so the listener can still find its holder.
                    if (scrolling && onPageChangedListener != null) {
                        onPageChangedListener.onPageRelease(getPosition(view), lastDy >= 0);
                    }
                }
            };

    public ShowContentRvLayoutManager(Context context) {
        super(context);
    }

    public void setOnPageChangedListener(OnPageChangedListener onPageChangedListener) {
        this.onPageChangedListener = onPageChangedListener;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = view;
        pagerSnapHelper.attachToRecyclerView(view);
        view.addOnChildAttachStateChangeListener(childAttachStateListener);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        view.removeOnChildAttachStateChangeListener(childAttachStateListener);
        pagerSnapHelper.attachToRecyclerView(null);
        recyclerView = null;
        super.onDetachedFromWindow(view, recycler);
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        if (state.getItemCount() == 0) {
            initComplete = false;
        } else if (!initComplete && getChildCount() > 0 && recyclerView != null) {
            // The first page is on screen. Told after the layout pass, when its holder is bound.
            initComplete = true;
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (onPageChangedListener != null) {
                        onPageChangedListener.onPageInitComplete();
                    }
                }
            });
        }
    }

    @Override
    public void onItemsChanged(@NonNull RecyclerView recyclerView) {
        // A whole data change recycles the pages on screen (stopping what they played), so the
        // first page is told again once the new data is laid out.
        initComplete = false;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        lastDy = dy;
        scrolling = true;
        try {
            return super.scrollVerticallyBy(dy, recycler, state);
        } finally {
            scrolling = false;
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // A drag, fling or smoothScrollToPosition has settled on a page.
        if (state == RecyclerView.SCROLL_STATE_IDLE && onPageChangedListener != null) {
            View snapView = pagerSnapHelper.findSnapView(this);
            if (snapView != null) {
                int position = getPosition(snapView);
                onPageChangedListener.onPageSelected(position, position == getItemCount() - 1);
            }
        }
    }

    public interface OnPageChangedListener {
        /**
         * The first page has been laid out.
         */
        void onPageInitComplete();

        /**
         * The page at position scrolled out of sight; isNext when the list moved on to later pages.
         */
        void onPageRelease(int position, boolean isNext);

        /**
         * The list settled on the page at position; isBottom when it is the last one.
         */
        void onPageSelected(int position, boolean isBottom);
    }
}
