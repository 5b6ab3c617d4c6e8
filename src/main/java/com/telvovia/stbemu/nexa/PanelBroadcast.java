/*
 * Shows a server-sent broadcast as a one-line ticker along the bottom of whichever activity is in
 * the foreground. All state is static. It is changed only on the main looper, by the lifecycle
 * attach and detach calls and by receive, which posts to that looper. Each broadcast is identified
 * by its id plus its update time. A given key is skipped while it is on screen, after the user
 * closes it, and for one hour after each showing. Both of those last two records are wiped when
 * the app returns after a second or more without a foreground activity.
 */
package com.telvovia.stbemu.nexa;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

public final class PanelBroadcast {

    private static final Handler ui = new Handler(Looper.getMainLooper());
    private static final long HOUR = 60L * 60L * 1000L;

    /**
     * Weak, so a destroyed activity can still be garbage-collected while the reference is held
     * here.
     */
    private static WeakReference<Activity> current = new WeakReference<>(null);
    /**
     * Keys closed by the user. They stay suppressed until the next foreground session clears this
     * set.
     */
    private static final HashSet<String> dismissed = new HashSet<>();
    /**
     * Maps each key to the elapsedRealtime value before which it must not be shown again.
     */
    private static final HashMap<String, Long> nextDue = new HashMap<>();
    /**
     * Key of the banner now on screen, or empty when none is shown.
     */
    private static String showing = "";
    private static ValueAnimator animation;
    private static FrameLayout banner;
    /**
     * Most recent broadcast from receive. It is null when the last heartbeat had none, and render
     * shows nothing then.
     */
    private static JSONObject pending;
    /**
     * Set by markBackground one second after a detach that no attach follows. The next attach
     * treats it as a new session.
     */
    private static boolean background;

    private static final Runnable markBackground = new Runnable() {
        @Override public void run() { background = true; }
    };

    public static void attach(Activity activity) {
        // The intro screen is skipped by class-name suffix, so no banner appears over the intro
        // video.
        if (activity.getClass().getName().endsWith("IntroActivity")) return;
        ui.removeCallbacks(markBackground);
        // Returning from the background clears dismissals and cooldowns, so a broadcast closed
        // earlier can appear again.
        if (background) {
            dismissed.clear(); nextDue.clear(); background = false;
            Log.i("AcmeBroadcast", "new foreground session");
        }
        current = new WeakReference<>(activity);
        render();
    }

    public static void detach(Activity activity) {
        // A pause from some activity other than the attached one is ignored, so a late pause
        // cannot remove the newer activity's banner.
        if (current.get() != activity) return;
        clear();
        current.clear();
        // Counts as backgrounded only if no activity attaches again within a second.
        ui.postDelayed(markBackground, 1000L);
    }

    public static void receive(Context context, final JSONObject heartbeat) {
        // A heartbeat without a "broadcast" object gives null. That clears the current banner and
        // pending state.
        final JSONObject broadcast = heartbeat.optJSONObject("broadcast");
        ui.post(new Runnable() {
            @Override public void run() {
                pending = broadcast;
                if (broadcast == null) clear(); else render();
            }
        });
    }

    private static String key(JSONObject broadcast) {
        // Combines id and updated_at. For example, id 7 updated at "T1" gives "7:T1", so editing a
        // broadcast creates a new key that is free of the old dismissal and cooldown.
        return broadcast.optString("id") + ":" + broadcast.optString("updated_at");
    }

    private static void clear() {
        // Listeners are removed before cancel, so onAnimationEnd does not fire and call clear
        // again from inside clear.
        if (animation != null) { animation.removeAllListeners(); animation.cancel(); animation = null; }
        if (banner != null) {
            ViewGroup parent = (ViewGroup) banner.getParent();
            if (parent != null) parent.removeView(banner);
            banner = null;
        }
        // Resetting showing lets the same key render again later, still subject to dismissal and
        // the cooldown.
        showing = "";
    }

    private static void render() {
        final Activity activity = current.get();
        final JSONObject first = pending;
        // Nothing is drawn without a live, non-finishing activity and a pending broadcast.
        if (activity == null || activity.isFinishing() || first == null) return;
        final String broadcastKey = key(first);
        // Prevents restarting a ticker that is already running and ignores keys the user has
        // closed.
        if (broadcastKey.equals(showing) || dismissed.contains(broadcastKey)) return;
        Long due = nextDue.get(broadcastKey);
        // Skips the broadcast until its hour-long cooldown, recorded when its last showing began,
        // has passed.
        if (due != null && SystemClock.elapsedRealtime() < due) return;
        final String message = first.optString("message", "").trim();
        // Uses "message" when it is non-blank after trimming, and otherwise "body". If both are
        // blank, nothing is shown.
        final String body = message.length() == 0 ? first.optString("body", "").trim() : message;
        if (body.length() == 0) return;

        try {
            clear();
            FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
            // The content frame is looked up as a FrameLayout. If it is null, the banner built so
            // far is never attached.
            if (content == null) return;
            final float density = activity.getResources().getDisplayMetrics().density;
            banner = new FrameLayout(activity);
            // Transparent root: only the ticker text and the circular close button are drawn.
            banner.setBackgroundColor(Color.TRANSPARENT);
            banner.setClipChildren(true);

            final FrameLayout track = new FrameLayout(activity);
            track.setClipChildren(true);
            FrameLayout.LayoutParams trackLayout = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // The 34dp right margin keeps scrolling text out of the 30dp close button at the right
            // edge.
            trackLayout.rightMargin = (int) (34 * density);
            banner.addView(track, trackLayout);

            final TextView text = new OutlinedText(activity);
            text.setText(body);
            text.setTextColor(Color.WHITE);
            text.setShadowLayer(3f * density, 0f, 1f * density, Color.BLACK);
            text.setTextSize(14f);
            text.setSingleLine(true);
            text.setGravity(Gravity.CENTER_VERTICAL);
            text.setFocusable(false);
            // Wrap-content width to start with. The width is set explicitly after measuring, so
            // the full string fits on one line.
            track.addView(text, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            TextView close = new TextView(activity);
            close.setText("×");
            close.setTextColor(Color.WHITE);
            close.setShadowLayer(3f * density, 0f, 1f * density, Color.BLACK);
            close.setTextSize(23f);
            close.setGravity(Gravity.CENTER);
            close.setContentDescription("Close broadcast until app is reopened");
            close.setFocusable(true);
            close.setClickable(true);
            close.setBackground(closeBackground(false, density));
            close.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View view, boolean focused) {
                    view.setBackground(closeBackground(focused, density));
                }
            });
            close.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Dismissal lasts until the dismissed set is cleared at the start of a new
                    // foreground session.
                    dismissed.add(broadcastKey);
                    Log.i("AcmeBroadcast", "dismissed id=" + first.optInt("id"));
                    clear();
                }
            });
            int size = (int) (30 * density);
            banner.addView(close, new FrameLayout.LayoutParams(size, size, Gravity.RIGHT));

            // The banner spans the full width and is 30dp high, anchored to the bottom of the
            // content frame and brought above its siblings.
            content.addView(banner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    size, Gravity.BOTTOM));
            banner.bringToFront();
            showing = broadcastKey;
            // The moment a pass begins, this SAME broadcast may not play again for one hour.
            nextDue.put(broadcastKey, SystemClock.elapsedRealtime() + HOUR);

            track.post(new Runnable() {
                @Override public void run() {
                    // Posting defers this until layout gives real widths. If the banner was
                    // replaced or the activity changed in the meantime, the stale post is
                    // abandoned.
                    if (!broadcastKey.equals(showing) || current.get() != activity) return;
                    float trackWidth = track.getWidth();
                    float textWidth = text.getPaint().measureText(text.getText().toString());
                    // Adds 2px to the rounded-up measured width so the drawn text, including its
                    // outline, is not cut off.
                    text.getLayoutParams().width = (int) Math.ceil(textWidth) + 2;
                    text.requestLayout();
                    // Moves from trackWidth to -textWidth. The text enters just past the right
                    // edge and leaves once fully past the left edge.
                    animation = ValueAnimator.ofFloat(trackWidth, -textWidth);
                    animation.setInterpolator(new LinearInterpolator());
                    // Works out to 65dp per second. For example, density 2, track 1000px and text
                    // 600px give 1600 / 130 = 12.3s, or 12307ms. Anything shorter is raised to
                    // 8000ms.
                    long duration = (long) ((trackWidth + textWidth) / (65f * density) * 1000f);
                    animation.setDuration(Math.max(8000L, duration));
                    // Exactly two passes: ValueAnimator counts repeats, not the initial pass.
                    animation.setRepeatCount(1);
                    animation.setRepeatMode(ValueAnimator.RESTART);
                    animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override public void onAnimationUpdate(ValueAnimator value) {
                            text.setTranslationX((Float) value.getAnimatedValue());
                        }
                    });
                    animation.addListener(new AnimatorListenerAdapter() {
                        int passes;
                        @Override public void onAnimationRepeat(Animator value) {
                            // With one repeat, this fires once, between the first and second pass.
                            passes++;
                            Log.i("AcmeBroadcast", "pass=" + passes + " id=" + first.optInt("id"));
                        }
                        @Override public void onAnimationEnd(Animator value) {
                            Log.i("AcmeBroadcast", "completed passes=2 id=" + first.optInt("id"));
                            // After the second pass the banner is removed. The cooldown entry
                            // keeps it away for the rest of the hour.
                            clear();
                        }
                    });
                    animation.start();
                    Log.i("AcmeBroadcast", "ticker started id=" + first.optInt("id") + " passes=2 next=3600000ms");
                }
            });
        } catch (Exception error) {
            clear();
            Log.e("AcmeBroadcast", "display failed", error);
        }
    }

    private static GradientDrawable closeBackground(boolean focused, float density) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        // The ARGB fill changes with focus so the D-pad-focused close button stands out. The white
        // stroke is 2dp and at least 1px.
        shape.setColor(focused ? 0xff7138d8 : 0xdd080d20);
        shape.setStroke(Math.max(1, (int) (2 * density)), Color.WHITE);
        return shape;
    }

    private static final class OutlinedText extends TextView {
        OutlinedText(Context context) { super(context); }

        /**
         * Replaces the normal TextView drawing and always draws at x = 0, so horizontal scrolling
         * comes only from the view's translationX.
         */
        @Override protected void onDraw(Canvas canvas) {
            Paint paint = getPaint();
            float density = getResources().getDisplayMetrics().density;
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Centres the text vertically, with ascent negative. For example, height 60, ascent
            // -28 and descent 7 give (60 + 28 - 7) / 2 = 40.5.
            float baseline = (getHeight() - metrics.ascent - metrics.descent) / 2f;
            String value = getText().toString();

            // Draw a black outline first, then the white fill over it at the same position.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(3f * density);
            paint.setColor(Color.BLACK);
            canvas.drawText(value, 0f, baseline, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawText(value, 0f, baseline, paint);
        }
    }
}
