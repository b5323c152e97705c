/*
 * Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout, which is not served by a package
 * registry: a FrameLayout around one list; pulling the list down while it is scrolled to its top
 * starts a refresh and calls the listener.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;

public class PullToRefreshLayout extends FrameLayout {

    private PullToRefreshAttacher attacher;
    private PullToRefreshAttacher.OnRefreshListener listener;
    private float downY = -1;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPullToRefreshAttacher(PullToRefreshAttacher attacher, PullToRefreshAttacher.OnRefreshListener listener) {
        this.attacher = attacher;
        this.listener = listener;
    }

    private boolean isAtTop() {
        View child = getChildAt(0);
        if (child instanceof AbsListView) {
            AbsListView list = (AbsListView) child;
            return list.getChildCount() == 0
                    || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
        }
        return child == null || !child.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = isAtTop() ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (downY >= 0 && event.getY() - downY > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In this stub a pull starts the refresh as soon as it passes the touch slop and nothing
        // is drawn, unlike the library, which needs a longer pull and shows a progress header over
        // the action bar.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && downY >= 0
                && event.getY() - downY > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            downY = -1;
            if (attacher != null && !attacher.isRefreshing()) {
                attacher.setRefreshing(true);
                if (listener != null) {
                    listener.onRefreshStarted(getChildAt(0));
                }
            }
        }
        return true;
    }
}
