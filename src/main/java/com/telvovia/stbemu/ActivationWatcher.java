/*
 * Asks the panel for a heartbeat now and then every minute, on one background thread for the app.
 * Each answer is stored, its broadcast handed to PanelBroadcast, and a MainActivity showing its
 * gate is told that activation may have passed. A failed beat is logged and changes nothing.
 */
package com.telvovia.stbemu;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telvovia.stbemu.activities.MainActivity;
import com.telvovia.stbemu.nexa.PanelBroadcast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class ActivationWatcher {

    /**
     * Bound to the main looper, so the gate check below runs on the UI thread rather than on the
     * heartbeat thread.
     */
    private static final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable, so the periodic schedule and each immediate run both end up in the same
     * beat().
     */
    private static final Runnable beat = new Runnable() {
        @Override public void run() { beat(); }
    };
    /**
     * Held weakly so the watcher does not keep a finished activity alive; beat() does nothing
     * while it is cleared.
     */
    private static WeakReference<Activity> tracked = new WeakReference<>(null);
    /**
     * Created on first use inside trackActivity and guarded by the class lock that trackActivity
     * holds.
     */
    private static ScheduledExecutorService loop;

    private ActivationWatcher() { }

    /**
     * Each call replaces the tracked activity and queues one beat right away. Only the first call
     * starts the schedule, so repeated page loads add immediate beats but never a second schedule.
     */
    public static synchronized void trackActivity(Activity activity) {
        tracked = new WeakReference<>(activity);
        if (loop == null) {
            loop = Executors.newSingleThreadScheduledExecutor();
            // With a fixed delay, the 60 s are counted from the end of each beat, so a slow
            // request pushes the next beat later instead of overlapping it.
            loop.scheduleWithFixedDelay(beat, 60, 60, TimeUnit.SECONDS);
        }
        // The executor has a single thread, so this beat waits behind any beat that is already
        // running.
        loop.execute(beat);
    }

    static void beat() {
        // Read once, so the whole beat and its UI callback use the same activity, even if another
        // one is tracked meanwhile.
        final Activity activity = tracked.get();
        if (activity == null) return;
        try {
            Context app = activity.getApplicationContext();
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    ActivationManager.panelUrl(app) + "heartbeat?" + ActivationManager.query()).openConnection();
            // The connect and each read give up after 10 s, so an unreachable panel cannot hold
            // the only thread forever.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) != -1; ) body.write(buffer, 0, read);
            } finally {
                // Runs even when reading throws, so the connection is always released.
                connection.disconnect();
            }
            // A body that is not a JSON object throws here, before store, so the saved state stays
            // as it was.
            JSONObject answer = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            ActivationManager.store(app, answer);
            PanelBroadcast.receive(app, answer);
            ui.post(new Runnable() {
                @Override public void run() {
                    // Tested when the posted task runs, because the gate may have been dismissed
                    // while the request was in flight.
                    if (activity instanceof MainActivity && ((MainActivity) activity).getGateDialog() != null) {
                        MainActivity.onActivationPassed((MainActivity) activity);
                    }
                }
            });
        } catch (Exception e) {
            // Any failure, whether network, HTTP or JSON, is only logged; the schedule keeps
            // running and the next beat tries again.
            Log.w("ActivationWatcher", "Heartbeat failed", e);
        }
    }
}
