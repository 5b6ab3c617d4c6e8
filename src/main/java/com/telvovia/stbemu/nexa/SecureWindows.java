/*
 * Registers one set of lifecycle callbacks that mark every activity's window secure and pass
 * foreground changes to PanelBroadcast. The flag is applied on create, start and resume. Resume
 * attaches the broadcast banner to the activity, and pause detaches it.
 */
package com.telvovia.stbemu.nexa;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.WindowManager;

public final class SecureWindows implements Application.ActivityLifecycleCallbacks {

    private static boolean installed;

    public static synchronized void install(Application application) {
        // The static flag, checked under the class lock, keeps repeated install calls from
        // registering duplicate callbacks.
        if (installed) return;
        application.registerActivityLifecycleCallbacks(new SecureWindows());
        installed = true;
    }

    private static void protect(Activity activity) {
        // FLAG_SECURE blocks screenshots and screen recording of the window.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override public void onActivityCreated(Activity activity, Bundle saved) { protect(activity); }
    @Override public void onActivityStarted(Activity activity) { protect(activity); }
    /**
     * Resume is where PanelBroadcast learns the new foreground activity, so the banner always
     * follows the visible screen.
     */
    @Override public void onActivityResumed(Activity activity) { protect(activity); PanelBroadcast.attach(activity); }
    /**
     * Paired with the attach in onActivityResumed. Detach starts the one-second countdown that
     * ends the session if no activity resumes.
     */
    @Override public void onActivityPaused(Activity activity) { PanelBroadcast.detach(activity); }
    @Override public void onActivityStopped(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
    @Override public void onActivityDestroyed(Activity activity) { }
}
