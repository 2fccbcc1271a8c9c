/*
 * Records the running Application in a static field and registers lifecycle callbacks that call
 * FpsOverlay.attach on every resume of every activity in the process. attach therefore runs again
 * for the same activity after each pause and resume. FpsOverlayTest checks that such a second
 * resume adds no second view.
 */
package com.symelio.launcher;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** The launcher's application: attaches {@link FpsOverlay} to each activity that resumes. */
public class ZbApplication extends Application {

    /** The running application, once created. */
    static ZbApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity activity) { FpsOverlay.attach(activity); }
            @Override public void onActivityCreated(Activity activity, Bundle saved) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle out) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }
}
