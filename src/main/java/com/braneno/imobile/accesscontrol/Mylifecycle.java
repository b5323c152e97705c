/*
 * Runs BSAccessControl.checkAccessControl once, on the first activity resume this callback object
 * sees, and ignores every other lifecycle event. The flag belongs to this instance, so each
 * registered instance runs the check once.
 */
package com.braneno.imobile.accesscontrol;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Starts the access check once per process, when the app's first activity comes up.
 */
public class Mylifecycle implements Application.ActivityLifecycleCallbacks {

    private boolean checked = false;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!checked) {
            // The flag is set before the call, so if the check throws, it is not retried on a
            // later resume.
            checked = true;
            BSAccessControl.checkAccessControl(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
