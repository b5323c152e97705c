/*
 * Registers a Mylifecycle instance for activity lifecycle callbacks when the application process
 * starts.
 */
package com.braneno.imobile.accesscontrol;

import android.app.Application;

public class MyApplication extends Application{
    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks (new Mylifecycle());
    }
}
