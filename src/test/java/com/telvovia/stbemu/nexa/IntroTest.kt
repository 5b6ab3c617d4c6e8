/*
 * A Robolectric test of IntroActivity, which copies the bundled intro clip into filesDir once,
 * plays that copy in a VideoView and starts MainActivity a single time, on completion or after a
 * timeout, carrying the profile-id extra.
 */
package com.telvovia.stbemu.nexa

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.VideoView
import com.telvovia.stbemu.activities.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class IntroTest {
    @Test
    fun copiesTheClipOnceAndHandsOffOnceWithTheExtras() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.putExtra("profile-id", 2L)
        val intro = Robolectric.buildActivity(IntroActivity::class.java, launch).setup().get()
        val copy = File(app.filesDir, "nexa_intro_nov01_7s.mp4")
        assertArrayEquals(app.assets.open("nexa_intro.mp4").readBytes(), copy.readBytes())
        // The VideoView is the first child of the content view's first child.
        val video = shadowOf(intro.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).let { (it as ViewGroup).getChildAt(0) as VideoView })
        assertEquals(copy.absolutePath, video.videoPath)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19))
        // 19 s is short of the timeout, so here only completion hands off.
        assertNull(shadowOf(intro).nextStartedActivity)
        video.onCompletionListener.onCompletion(null)
        val next = shadowOf(intro).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(2L, next.getLongExtra("profile-id", 0))
        // The launch intent's launcher categories are not carried over.
        assertFalse(next.hasCategory(Intent.CATEGORY_LAUNCHER) || next.hasCategory("android.intent.category.LEANBACK_LAUNCHER"))

        video.onErrorListener.onError(null, 1, 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        // An error after the hand-off starts nothing more, even past the timeout.
        assertNull(shadowOf(intro).nextStartedActivity)

        copy.writeText("kept")
        val again = Robolectric.buildActivity(IntroActivity::class.java, launch).setup().get()
        // An existing copy is kept, not overwritten from the asset.
        assertEquals("kept", copy.readText())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        // With no completion the timer alone hands off within 21 s, so the timeout lies between 19
        // and 21 s.
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }
}
