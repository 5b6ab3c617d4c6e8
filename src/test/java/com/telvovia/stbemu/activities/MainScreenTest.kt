/*
 * Tests MainActivity's screen under Robolectric against the app's database. It covers layout
 * inflation, the splash, orientation, toolbar submenus, the side menu, profile and player choices,
 * activation gating, intents, activity results and host lookup errors. Helpers seed and read the
 * database, find the active web view and its last loaded URL, and list submenu titles. active
 * switches activation on between create and start, and reset switches it off after each test.
 */
package com.telvovia.stbemu.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.webkit.WebViewClient
import com.telvovia.stb.emu.core.ui.impl.dialogs.web.HostNotFoundDialog
import com.telvovia.stbemu.gui.splashscreen.SplashScreenFragment
import com.telvovia.stbemu.keymap.KeymapActivity
import com.telvovia.stbemu.settle
import com.telvovia.stbemu.startMain
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stbemu.iptvamerica.com.R
import unnamed.AppComponentHolder
import unnamed.WebViewManagerImpl
import unnamed.rows
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * p1 is the portal the default profile loads; p2 belongs to the second profile that addProfile
     * inserts.
     */
    private val p1 = "http://127.0.0.1:8095/portal/"
    private val p2 = "http://127.0.0.1:8095/two/"
    private val db get() = AppComponentHolder.appComponent.profileRepositoryProvider.get().dao.database
    /**
     * Returns the first column of each row as a string.
     */
    private fun q(sql: String) = db.rows(sql) { it.getString(0) }
    /**
     * Inserts profile 2, named Second, with p2 as its URL and the other three columns empty.
     */
    private fun addProfile() = db.execSQL("INSERT INTO profiles VALUES (?, ?, ?, ?, ?, ?)", arrayOf<Any>(2, "Second", p2, "", "", ""))
    private fun web(a: MainActivity) = (a.webViewManager as WebViewManagerImpl).getActiveWebView()!!
    /**
     * Null until the web view has loaded a URL.
     */
    private fun loaded(a: MainActivity) = shadowOf(web(a)).lastLoadedUrl
    private fun sub(a: MainActivity, id: Int) = a.dataBinder.toolbar.menu.findItem(id).subMenu!!
    private fun titles(a: MainActivity, id: Int) = sub(a, id).let { m -> (0 until m.size()).map { m.getItem(it).title.toString() } }

    /** Behind the gate: activated once created, before the first resume. */
    private fun active(i: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, i).create()
        .also { MainActivity.activated = true }.start().postCreate(null).resume().visible()
        .also { c -> settle { c.get().guiManager.overlays[0].fragment?.view == null } }

    /**
     * The flag is static on MainActivity, so without this reset it would carry into the next test.
     */
    @After fun reset() { MainActivity.activated = false }

    @Test fun launcherStartInflatesLayoutThroughBinding() {
        val app = RuntimeEnvironment.getApplication()
        val l = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val intro = Robolectric.buildActivity(Class.forName(l.component!!.className).asSubclass(Activity::class.java), l).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        val a = startMain(shadowOf(intro).nextStartedActivity).get()
        val b = a.dataBinder
        assertSame(b.root, a.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0))
        assertEquals(R.id.drawer_layout, b.drawerLayout.id)
        assertSame(b.headerBar.header, b.toolbar.parent)
        assertEquals(a.getString(R.string.application_name) + " v2.0.21.00", b.toolbar.title)
        assertNotNull(a.findViewById(R.id.video_container))
        assertSame(b.webViewLayout.webViewParent, web(a).parent)
        assertEquals(R.id.overlay_parent, b.overlayParent.id)
    }

    @Test fun splashShowsProgressThenProfileAndHides() {
        AppComponentHolder.appComponent.settingsRepositoryProvider.get().settings
        db.beginTransaction() // the profile lookup waits: the splash stays up
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val s = a.guiManager.overlays[0].fragment as SplashScreenFragment
        val b = s.dataBinding
        assertSame(a.dataBinder.overlayParent, s.view!!.parent)
        assertEquals(View.VISIBLE, b.progress.visibility)
        val t = a.getString(R.string.splash_screen_progress_starting_portal)
        // The starting-portal text must appear while the open transaction holds back the profile
        // lookup.
        assertTrue(settle { b.status.text.toString() == t })
        db.endTransaction()
        // Ending the transaction lets startup finish, after which the splash removes its view.
        assertTrue(settle { s.view == null })
        assertEquals("Default", b.status.text.toString())
        assertEquals(View.GONE, b.progress.visibility)
        assertEquals(0, a.dataBinder.overlayParent.childCount)
    }

    @Test fun orientationSettingIsApplied() {
        db.execSQL("UPDATE settings SET screen_orientation = 'reverse_landscape'")
        val a = startMain().get()
        assertTrue(settle { a.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE })
    }

    @Test fun toolbarShowsFourSubmenus() {
        val a = startMain().get()
        for (id in intArrayOf(R.id.menu_select_profile, R.id.menu_select_media_player, R.id.menu_select_subtitle, R.id.menu_select_audio_lang))
            assertTrue(sub(a, id).item.isVisible)
        assertNotNull(sub(a, R.id.menu_select_subtitle).item.icon)
        assertNotNull(sub(a, R.id.menu_select_audio_lang).item.icon)
        a.openOptionsMenu() // no menu is prepared yet: onMenuOpened gets null
    }

    @Test fun profileChoiceIsStoredAndRestartsBehindGate() {
        addProfile()
        val a = startMain().get()
        assertEquals(listOf("Default", "Second"), titles(a, R.id.menu_select_profile))
        a.gateDialog!!.dismiss()
        // Item id 2 is the second profile's id.
        assertTrue(sub(a, R.id.menu_select_profile).performIdentifierAction(2, 0))
        assertEquals(listOf("2"), q("SELECT profile_id FROM settings"))
        // The choice is stored even when not activated, but only the gate shows and nothing loads.
        assertTrue(a.gateDialog!!.isShowing) // not activated: the gate, no portal
        assertNull(loaded(a))
        MainActivity.activated = true
        sub(a, R.id.menu_select_profile).performIdentifierAction(2, 0)
        // Once activated, choosing the profile again loads p2.
        assertTrue(settle { loaded(a) == p2 })
    }

    @Test fun playerChoiceIsStored() {
        val a = startMain().get()
        assertEquals(listOf("Internal player", "External player", "ExoPlayer", "Auto", "IJK player", "VLC player", "MPV player"),
            titles(a, R.id.menu_select_media_player))
        // Item id 5 matches the sixth title, VLC player, and stores the name vlc.
        assertTrue(sub(a, R.id.menu_select_media_player).performIdentifierAction(5, 0))
        assertEquals(listOf("vlc"), q("SELECT player FROM settings"))
    }

    @Test fun sideMenuOpensFromToolbarAndRunsItsItems() {
        val a = startMain().get()
        val list = a.dataBinder.drawerList
        // Exactly one toolbar view must carry the "Open menu" description; single throws
        // otherwise.
        ArrayList<View>().also { a.dataBinder.toolbar.findViewsWithText(it, "Open menu", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single().performClick()
        assertTrue(a.dataBinder.drawerLayout.isDrawerOpen())
        assertEquals(listOf("Device ID", "Remote control keys"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        shadowOf(list).performItemClick(0)
        val d = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("DEVICE ID", d.title)
        // Only the start of the message is fixed; the device id after it is not checked.
        assertTrue(d.message.startsWith("MAC Address: 00:1A:79:3C:5E:01\nDevice ID: "))
        shadowOf(list).performItemClick(1)
        assertEquals(KeymapActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun firstResumeLoadsPortalWhenActivated() {
        val a = active().get()
        assertEquals(p1, loaded(a))
        // An activated start creates no gate dialog.
        assertNull(a.gateDialog)
    }

    @Test fun portalNotLoadedWhileNotActivated() {
        val a = startMain().get()
        assertNull(loaded(a))
        assertTrue(a.gateDialog!!.isShowing)
    }

    @Test fun profileIdExtraSwitchesAndStoresProfile() {
        addProfile()
        // The profile-id extra is a Long, and it switches to profile 2 before the first load.
        val a = active(Intent().putExtra("profile-id", 2L)).get()
        assertEquals(p2, loaded(a))
        assertEquals(listOf("2"), q("SELECT profile_id FROM settings"))
    }

    @Test fun initIntentAndResult1003Restart() {
        val c = active()
        val a = c.get()
        // Changing the URL after start checks that the restart reads the profile again.
        db.execSQL("UPDATE profiles SET portal_url = ?", arrayOf(p2))
        c.newIntent(Intent().putExtra("action", "init"))
        assertTrue(settle { loaded(a) == p2 })
        db.execSQL("UPDATE profiles SET portal_url = ?", arrayOf(p1))
        val req = Intent(a, KeymapActivity::class.java)
        a.startActivityForResult(req, 1003)
        // Result code 1003 with RESULT_OK must restart and read the restored URL; receiveResult
        // answers the request started just above.
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, null)
        assertTrue(settle { loaded(a) == p1 })
    }

    @Suppress("DEPRECATION")
    @Test fun hostNotFoundAsksUrlStoresItAndReloads() {
        addProfile()
        val a = active().get()
        val wv = web(a)
        // Calls the client directly with a host lookup error, as a failed page load would.
        shadowOf(wv).webViewClient.onReceivedError(wv, WebViewClient.ERROR_HOST_LOOKUP, "x", p1)
        val d = ShadowDialog.getLatestDialog() as HostNotFoundDialog
        assertTrue(d.isShowing)
        // The dialog targets the current profile, id 1.
        assertEquals(1L, d.args.profileId.asLong())
        val url = "http://127.0.0.1:8095/new/"
        d.binding.urlInput.setText(url)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(settle { loaded(a) == url })
        // Only the first profile's URL changes; the second keeps p2.
        assertEquals(listOf(url, p2), q("SELECT portal_url FROM profiles ORDER BY id"))
    }
}
