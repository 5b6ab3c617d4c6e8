package com.telvovia.stbemu.nexa

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import android.webkit.WebView
import android.widget.TextView
import com.telvovia.stbemu.activities.MainActivity
import com.telvovia.stbemu.find
import com.telvovia.stbemu.settle
import com.telvovia.stbemu.startMain
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** The activation gate against the refusing panel stand-in, the broadcast ticker and secure windows. */
@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    private var panel: Process? = null
    private val stamp = System.nanoTime().toString() // fresh broadcast keys: PanelBroadcast's state is static
    private val mac = "00:1A:79:3C:5E:01" // the default profile's
    private val id = MainActivity.buildPanelDeviceId(mac)

    @Before fun setUp() {
        ShadowChoreographer.setPaused(true)
        System.setProperty("panel.url", "http://127.0.0.1:1/") // stray beats of earlier tests' watcher fail
        // install() is guarded by a static flag, but Robolectric makes a new App per test (see report):
        // after the first test, register on this App through install() itself.
        val app = RuntimeEnvironment.getApplication()
        if (ReflectionHelpers.getField<List<Any>>(app, "mActivityLifecycleCallbacks").none { it is SecureWindows }) {
            ReflectionHelpers.setStaticField(SecureWindows::class.java, "installed", false)
            SecureWindows.install(app)
        }
    }

    @After fun stopPanel() { panel?.destroy(); System.clearProperty("panel.url") }

    /** MainActivity pointed at a stand-in on a free port; returns once its first heartbeat is stored. */
    private fun main(): MainActivity {
        panel = ProcessBuilder("java", "stubs/panel/PanelServer.java", "0", "Hello")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        System.setProperty("panel.url", panel!!.inputStream.bufferedReader().readLine().substringAfter(" on "))
        val main = startMain().get()
        assertTrue(settle(15000) { prefs(main).contains("mac") && ticker(main) != null })
        settle(200)
        return main
    }

    private fun prefs(a: Activity) = a.getSharedPreferences("activation", 0)

    private fun ticker(a: Activity) = find(a.findViewById(android.R.id.content), TextView::class.java) { it.javaClass.simpleName == "OutlinedText" }?.text?.toString()

    // Paused frames: a layout's sync barrier holds posts until the next frame, so always pass one.
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms + 20))

    /** A heartbeat carrying broadcast [n] (or none when [message] is null), then the looper idles. */
    private fun beat(a: Activity, n: Int, message: String?, body: String = "") {
        val b = JSONObject().put("id", n).put("updated_at", stamp).put("message", message).put("body", body)
        PanelBroadcast.receive(a, if (message == null) JSONObject() else JSONObject().put("broadcast", b))
        idle()
    }

    @Test fun gateShowsAndStaysOnRefusingPanel() {
        val main = main()
        val gate = ShadowDialog.getLatestDialog()
        assertSame(main.gateDialog, gate)
        val web = find(gate.window!!.decorView, WebView::class.java)!!
        assertEquals(System.getProperty("panel.url") + "activate?mac=" + Uri.encode(mac) + "&device_id=" + id, shadowOf(web).lastLoadedUrl)
        // Back does not close it, nor may an outside touch.
        gate.onBackPressed(); idle()
        assertFalse(shadowOf(gate).isCancelableOnTouchOutside)
        // The heartbeat sent the profile's MAC and id (the stand-in echoes them); the refusal is stored, gate stays.
        assertEquals(mac, prefs(main).getString("mac", null))
        assertEquals(id, prefs(main).getString("device_id", null))
        assertFalse(prefs(main).getBoolean("active", true))
        assertFalse(MainActivity.activated)
        assertTrue(gate.isShowing)
        // Its broadcast runs as the ticker over MainActivity, whose window is secure.
        assertEquals("Hello", ticker(main))
        assertNotEquals(0, main.window.attributes.flags and FLAG_SECURE)
    }

    @Test fun deviceIdPopupShowsStoredAnswer() {
        main().showDeviceIdPopup()
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(alert.isShowing)
        assertEquals("MAC Address: $mac\nDevice ID: $id\nExpiry Date: None", shadowOf(alert).message.toString())
    }

    @Test fun broadcastRules() {
        val c = Robolectric.buildActivity(Activity::class.java).setup()
        val a = c.get()
        beat(a, 1, " ", "Body"); assertEquals("Body", ticker(a)) // blank message: body
        beat(a, 2, "Msg", "Body"); assertEquals("Msg", ticker(a))
        beat(a, 0, null); assertNull(ticker(a)) // no broadcast: cleared
        beat(a, 3, " ", " "); assertNull(ticker(a)) // both blank: nothing
        beat(a, 2, "Msg"); assertNull(ticker(a)) // shown under an hour ago
        idle(61 * 60_000); beat(a, 2, "Msg"); assertEquals("Msg", ticker(a))
        find(a.window.decorView, TextView::class.java) { it.text == "×" }!!.performClick()
        assertNull(ticker(a))
        idle(61 * 60_000); beat(a, 2, "Msg"); assertNull(ticker(a)) // closed: past the hour too
        beat(a, 4, "Four"); assertEquals("Four", ticker(a))
        // Pause detaches; back within a second is the same session, so 4's cooldown holds.
        c.pause(); assertNull(ticker(a))
        idle(500); c.resume(); idle(); assertNull(ticker(a))
        // After a second away, resume starts a new session: cooldowns and closes are forgotten.
        c.pause(); idle(1100); c.resume(); idle(); assertEquals("Four", ticker(a))
        beat(a, 2, "Msg"); assertEquals("Msg", ticker(a))
    }

    @Test fun windowsAreSecureAndIntroGetsNoTicker() {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertNotEquals(0, a.window.attributes.flags and FLAG_SECURE)
        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        beat(intro, 5, "Five")
        assertFalse(intro.isFinishing)
        assertNull(ticker(intro))
        assertEquals("Five", ticker(a)) // still on the last attached activity
    }
}
