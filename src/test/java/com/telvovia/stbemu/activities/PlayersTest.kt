/*
 * Robolectric tests that drive MainActivity's media player helper, web view manager and GUI
 * overlays through an activity from startMain, covering player choice and creation, the external
 * player's result, subtitles, picture-in-picture layering, release on lifecycle and broadcasts,
 * and touch routing. JUnit builds a new instance per test, so the field initializers start a fresh
 * activity each time. play() registers fake media with ShadowMediaPlayer before asking the helper
 * to play, and spy() swaps a WebView's provider for a recording proxy. Looper time moves through
 * idle(), and conditions are awaited through settle.
 */
package com.telvovia.stbemu.activities

import android.content.Intent
import android.content.Intent.*
import android.media.MediaPlayer
import android.os.Looper
import android.view.*
import android.view.MotionEvent.*
import android.webkit.WebView
import android.webkit.WebViewProvider
import android.widget.FrameLayout
import com.telvovia.stbemu.settle
import com.telvovia.stbemu.startMain
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers.*
import stbemu.iptvamerica.com.R
import unnamed.*
import java.io.File
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayersTest {
    private val url = "http://127.0.0.1/v.ts"
    private val c = startMain()
    private val a = c.get()
    private val h = a.mediaPlayerHelper as MediaPlayerHelperImpl
    private val s = (a.settingsRepository.get() as SettingsRepositoryImpl).settings
    private val wm = a.webViewManager as WebViewManagerImpl
    private val box = a.findViewById<ViewGroup>(R.id.video_container)
    private val g = a.guiManager
    /**
     * A getter, so every read looks up the first overlay's fragment view again; it reads null once
     * that overlay has been taken down.
     */
    private val splash get() = g.overlays[0].fragment!!.view
    private val hdmi = "android.intent.action.HDMI_PLUGGED"

    /**
     * activated is a static on MainActivity, so without this a value set by one test would carry
     * into the next test run in the same class loader.
     */
    @After fun reset() { MainActivity.activated = false }

    private fun play() {
        // ShadowMediaPlayer refuses a data source it has no media info for; here the clip lasts
        // 1000 ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(1000, 0))
        h.play(url)
        assertTrue(settle { h.player != null })
    }
    private fun idle(t: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(t))
    private fun onTop(v: View) = (v.parent as ViewGroup).let { it.indexOfChild(v) == it.childCount - 1 }
    /**
     * Builds a dynamic proxy of interface t that hands each call to f; a no-argument call arrives
     * with a null array, which becomes an empty one.
     */
    private fun <T> proxy(t: Class<T>, f: (Method, Array<out Any?>) -> Any?) = t.cast(Proxy.newProxyInstance(t.classLoader, arrayOf(t)) { _, m, x -> f(m, x.orEmpty()) })

    /** Robolectric's WebView engine drops keys and focus: logs what the view hands it. */
    private fun spy(w: WebView) = mutableListOf<String>().also { log ->
        val p = getField<WebViewProvider>(w, "mProvider")
        // A key event is logged with its action and code, so a Back press reads "dispatchKeyEvent
        // 0 4" for down and "dispatchKeyEvent 1 4" for up.
        val d = proxy(WebViewProvider.ViewDelegate::class.java) { m, x ->
            log += m.name + ((x.firstOrNull() as? KeyEvent)?.run { " $action $keyCode" } ?: "")
            m.invoke(p.viewDelegate, *x)
        }
        // Only getViewDelegate is answered with the recording delegate; every other provider call
        // goes to the original provider.
        setField(w, "mProvider", proxy(WebViewProvider::class.java) { m, x -> if (m.name == "getViewDelegate") d else m.invoke(p, *x) })
    }
    /**
     * One pointer at x 0 and the given y, with its tool type and button state, sent through the
     * whole activity so its own touch routing runs.
     */
    private fun down(tool: Int, y: Float, btn: Int = 0) = a.dispatchTouchEvent(obtain(0, 0, ACTION_DOWN, 1,
        arrayOf(PointerProperties().apply { toolType = tool }), arrayOf(PointerCoords().apply { this.y = y }), 0, btn, 1f, 1f, 0, 0, 0, 0))

    @Test fun factoriesMakeSevenPlayersExternalAsksForResult() {
        assertEquals(listOf("internal", "external", "exo", "auto", "ijk", "vlc", "mpv"), h.players.keys.toList())
        for ((n, e) in h.players) {
            val p = e.factory.create(box, url, h.playerEvents)
            // The player name is the assertion message; every factory but external must give a
            // VideoPlayer that put a SurfaceView at the front of the container.
            assertEquals(n, n != "external", p is VideoPlayer && box.getChildAt(0) is SurfaceView)
            p?.onDestroy()
        }
        val r = shadowOf(a).nextStartedActivityForResult
        assertEquals(1002, r.requestCode)
        assertEquals(ACTION_VIEW, r.intent.action)
        assertEquals(url, r.intent.dataString)
        assertEquals("video/*", r.intent.type)
    }

    @Test fun playUsesChosenElseDefaultPlayerInContainerAndLogsEvents() {
        s.player = "external"
        h.play(url)
        assertTrue(settle { shadowOf(a).nextStartedActivityForResult != null })
        assertNull(h.player)
        // A name with no factory falls back to the default player.
        s.player = "gone"
        play()
        assertTrue(h.player is VideoPlayer && box.getChildAt(0) is SurfaceView)
        assertTrue(settle { ShadowLog.getLogs().any { it.msg == "Player event: playing $url" } })
        c.pause().stop() // a later start observes again
        assertTrue(settle { h.player == null })
        ShadowLog.clear()
        c.restart()
        play()
        assertTrue(settle { ShadowLog.getLogs().any { it.msg == "Player event: playing $url" } })
    }

    @Test fun result1002ReenablesJsOnWebView1AndSendsExitKey() {
        h.players["external"]!!.factory.create(box, url, h.playerEvents)
        play()
        val w1 = StbWebViewImpl(a, a.config as AppConfigImpl, h)
        @Suppress("UNCHECKED_CAST") (wm.getAllWebViews() as MutableList<WebView>).add(w1)
        w1.settings.javaScriptEnabled = false
        val log = spy(w1)
        // resultCode 0 is RESULT_CANCELED; the request code 1002 is matched from the recorded
        // intent.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, 0, null)
        assertTrue(w1.settings.javaScriptEnabled)
        assertEquals(listOf("dispatchKeyEvent 0 4", "dispatchKeyEvent 1 4"), log)
    }

    @Test fun subtitlesButtonListsPlayingTracksAndSelectsChosen() {
        play()
        val m = getField<MediaPlayer>(h.player, "media")
        val srt = File.createTempFile("sub", ".srt").apply { writeText("1\n00:00:00,000 --> 00:00:01,000\nHello\n") }
        m.addTimedTextSource(srt.path, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP)
        val menu = a.dataBinder.toolbar.menu
        menu.performIdentifierAction(R.id.menu_select_subtitle, 0)
        val sub = menu.findItem(R.id.menu_select_subtitle).subMenu!!
        assertEquals(1, sub.size())
        // Item ids are indices into trackInfo, and only the SubRip track added above is listed,
        // titled with its language.
        assertEquals(m.trackInfo[sub.getItem(0).itemId].language, sub.getItem(0).title)
        assertTrue(sub.performIdentifierAction(sub.getItem(0).itemId, 0))
        assertEquals(sub.getItem(0).itemId, m.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT))
    }

    @Test fun pipHidesOverlaysAndRaisesPlayerView() {
        play()
        g.showOverlay(g.overlays[0], false)
        box.layoutParams = FrameLayout.LayoutParams(99, 99)
        a.onPictureInPictureModeChanged(true)
        assertNull(splash)
        assertTrue(onTop(box))
    }

    @Test fun leavingPipRaisesBrowserWhenPlayerNotOnFront() {
        play()
        a.onPictureInPictureModeChanged(false)
        assertTrue(onTop(a.findViewById(R.id.web_view_parent)))
    }

    @Test fun systemUiChangeLaysOutWebViewsAndPlayerSurface() {
        play()
        val v = listOf(wm.getActiveWebView()!!, box.getChildAt(0))
        // Setup has already laid these out, so a layout request afterwards can only come from the
        // visibility change.
        assertFalse(v.any { it.isLayoutRequested })
        a.onSystemUiVisibilityChange(0)
        assertTrue(v.all { it.isLayoutRequested })
        idle(1) // the next layout pass must take the surface
        assertEquals(box.width, v[1].width)
    }

    @Test fun stopReleasesPlayerOnlyWhenReleaseOnStop() {
        play()
        s.releaseOnStop = false
        c.pause().stop()
        settle(300)
        assertNotNull(h.player)
        s.releaseOnStop = true
        c.restart().stop()
        assertTrue(settle { h.player == null && box.childCount == 0 })
    }

    @Test fun finishingReleasesPlayerAndDestroysWebViews() {
        play()
        shadowOf(a.application).setUnbindServiceShouldThrowIllegalArgument(true) // as on a device: nothing is bound
        a.finish()
        c.pause()
        assertTrue(settle { h.player == null && wm.getAllWebViews().isEmpty() })
    }

    @Test fun screenOffDreamingOrHdmiUnpluggedReleasePlayer() {
        play()
        // Without a state extra the HDMI broadcast is not taken as an unplug.
        a.sendBroadcast(Intent(hdmi))
        idle(1)
        assertNotNull(h.player)
        // play() before each broadcast makes a new player, so each intent is checked on its own,
        // and its action names the failing case.
        for (i in listOf(Intent(ACTION_SCREEN_OFF), Intent(ACTION_DREAMING_STARTED), Intent(hdmi).putExtra("state", false))) {
            play()
            a.sendBroadcast(i)
            assertTrue(i.action, settle { h.player == null })
        }
    }

    @Test fun fingerBelowHeaderGoesToTouchSubjectAndIsActivityOutsidePip() {
        val got = mutableListOf<Any?>()
        a.touchSubject.subscribe(EventObserver({ got += it }, {}, {}))
        val y = a.dataBinder.headerBar.header.measuredHeight.toFloat()
        a.onPictureInPictureModeChanged(true)
        g.showOverlay(g.overlays[0], false)
        down(TOOL_TYPE_FINGER, y + 1)
        // Six seconds on the overlay is still up: the touch during PiP did not count as activity.
        idle(6)
        assertNotNull(splash)
        a.onPictureInPictureModeChanged(false)
        down(TOOL_TYPE_FINGER, y / 2)
        // Of the two touches so far only one reached the subject; the one inside the header did
        // not.
        assertEquals(1, got.size)
        down(TOOL_TYPE_FINGER, y + 1)
        assertEquals(2, got.size)
        idle(6)
        // Outside PiP the touch counts as activity, and the overlay is gone after the same six
        // seconds.
        assertNull(splash)
    }

    @Test fun mousePrimaryPressFocusesActiveWebView() {
        val log = spy(wm.getActiveWebView()!!)
        down(TOOL_TYPE_MOUSE, 300f, BUTTON_PRIMARY)
        assertTrue("requestFocus" in log)
    }
}
