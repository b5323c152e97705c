/*
 * Stand-in for ActionBar-PullToRefresh's PullToRefreshAttacher, which is not served by a package
 * registry: it keeps the refreshing state of one activity; PullToRefreshLayout does the gesture.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;

public class PullToRefreshAttacher {

    private boolean refreshing = false;

    public static PullToRefreshAttacher get(Activity activity) {
        return new PullToRefreshAttacher();
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public void setRefreshComplete() {
        refreshing = false;
    }

    public interface OnRefreshListener {
        public void onRefreshStarted(View view);
    }
}
