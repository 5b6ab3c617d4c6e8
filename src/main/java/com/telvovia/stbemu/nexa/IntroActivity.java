/*
 * Plays an intro video full screen and then passes control to the main activity. On first run the
 * bundled asset is copied into app storage, and later launches play that copy. Four things lead to
 * the same guarded handoff: playback completing, a player error, any setup exception, or a timer
 * that fires if the video never finishes. Pause and resume keep the playback position, and the
 * window is marked secure, kept on and shown without a title bar.
 */
package com.telvovia.stbemu.nexa;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class IntroActivity extends Activity {

    private static final String TAG = "AcmeIntro";

    private static final String ASSET_VIDEO = "nexa_intro.mp4";
    private static final String INSTALLED_VIDEO = "nexa_intro_nov01_7s.mp4";
    private static final String INSTALLED_TEMP = "nexa_intro_nov01_7s.tmp";

    // Upper bound before handing off even if playback never finishes.
    private static final long MAXIMUM_PLAYBACK_MS = 20000L;

    private VideoView video;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set once by handoff. It stops a second handoff when completion, error and the timer race,
     * and it stops pause and resume from touching a stopped video.
     */
    private boolean handedOff = false;
    /**
     * Playback position in milliseconds. It is restored from saved state, updated on pause and
     * used for seeking when playback resumes.
     */
    private int position = 0;

    private final Runnable fallback = new Runnable() {
        @Override
        public void run() {
            handoff();
        }
    };

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final android.widget.FrameLayout root = new android.widget.FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        video = new VideoView(this);
        video.setBackgroundColor(Color.BLACK);
        root.addView(video, new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.view.Gravity.CENTER));
        setContentView(root);

        // After recreation, for example a rotation, playback continues from the saved position
        // instead of restarting.
        if (saved != null) position = saved.getInt("position", 0);

        try {
            final File media = new File(getFilesDir(), INSTALLED_VIDEO);
            // The copy happens only when the installed file is missing, so later launches skip the
            // asset read.
            if (!media.isFile()) {
                final File temporary = new File(getFilesDir(), INSTALLED_TEMP);
                try (InputStream source = getAssets().open(ASSET_VIDEO);
                     FileOutputStream target = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = source.read(buffer)) != -1; ) {
                        target.write(buffer, 0, read);
                    }
                }
                // Writing to a temporary name and then renaming means an interrupted copy never
                // leaves a partial file under the installed name. A failed rename goes to the
                // catch block and hands off.
                if (!temporary.renameTo(media)) throw new java.io.IOException("Cannot store intro");
            }

            // No MediaController exists, so there is no seek/pause/download/play-button set.
            video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    player.setLooping(false);
                    player.setVolume(1f, 1f);
                    // Stop drawing the opaque background only once the player is prepared.
                    video.setBackgroundColor(Color.TRANSPARENT);
                    // A restored position greater than 0 is sought to before playback starts.
                    if (position > 0) video.seekTo(position);
                    video.start();
                    Log.i(TAG, "Playback started");
                }
            });
            video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    Log.i(TAG, "Playback complete");
                    handoff();
                }
            });
            video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer player, int what, int extra) {
                    Log.w(TAG, "Playback unavailable; continuing");
                    handoff();
                    // Returning true marks the error as handled by this listener.
                    return true;
                }
            });
            video.setVideoPath(media.getAbsolutePath());
            // Hand off anyway if playback never completes.
            handler.postDelayed(fallback, MAXIMUM_PLAYBACK_MS);
        } catch (Exception error) {
            // Any failure while copying the asset or setting up the player skips the intro and
            // moves straight on.
            Log.w(TAG, "Intro unavailable; continuing", error);
            handoff();
        }
    }

    private void handoff() {
        // Returns early if a handoff already happened or the activity is finishing, so
        // MainActivity is started at most once.
        if (handedOff || isFinishing()) return;
        handedOff = true;
        handler.removeCallbacks(fallback);
        if (video != null) video.stopPlayback();

        // Copies the launching intent so its action and extras carry over, then points it at
        // MainActivity inside this package.
        Intent next = new Intent(getIntent());
        next.setClassName(getPackageName(), "com.telvovia.stbemu.activities.MainActivity");
        // The launcher categories are removed so the forwarded intent is not treated as another
        // launcher entry.
        next.removeCategory(Intent.CATEGORY_LAUNCHER);
        next.removeCategory("android.intent.category.LEANBACK_LAUNCHER");
        // CLEAR_TOP removes any activities above an existing MainActivity instance in the task.
        next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(next);
        finish();
        Log.i(TAG, "Handed off to original app");
    }

    // Home is not a cancel action. Leaving briefly pauses the video and resumes when returning.
    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(fallback);
        if (video != null && !handedOff) {
            // Saves the position before pausing so onResume and onSaveInstanceState can return to
            // the same frame.
            position = video.getCurrentPosition();
            video.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-arm the fallback for this return.
        if (video != null && !handedOff) {
            video.seekTo(position);
            video.start();
            // Removing before posting leaves exactly one pending timer, including on the first
            // resume after onCreate has already posted one. Each return restarts the full
            // 20-second window.
            handler.removeCallbacks(fallback);
            handler.postDelayed(fallback, MAXIMUM_PLAYBACK_MS);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Reads the live position when a video exists and otherwise falls back to the stored
        // field.
        state.putInt("position", video == null ? position : video.getCurrentPosition());
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending callback on this handler, including the timer, so
        // handoff cannot run after destruction.
        handler.removeCallbacksAndMessages(null);
        if (video != null) video.stopPlayback();
        super.onDestroy();
    }

    // Back is ignored while the intro plays.
    @Override
    public void onBackPressed() {
    }
}
