/*
 * Drives a full app start in Robolectric like a device would, prints what the screen shows and
 * saves an image. It launches the launcher activity, waits out its intro, and starts whatever it
 * hands off to as MainActivity. It then pumps the looper until the splash is gone and the banner
 * shows. Finally it prints the toolbar, splash, gate dialog, banner and view tree, and draws the
 * screen to a PNG.
 */
package com.telvovia.stbemu

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.telvovia.stbemu.activities.MainActivity
import com.telvovia.stbemu.gui.splashscreen.SplashScreenFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration
import unnamed.SplashScreenBinding

/**
 * The start: boots the app as a device would (launcher intro, then the main screen) and prints what
 * the screen shows; saves it to shot.png. Not a test (surefire's patterns skip it):
 *   mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class RunApp {
    @Test
    fun run() {
        ShadowChoreographer.setPaused(true) // animations follow the clock, as on a device
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("app ${app.packageName} (${app.javaClass.name}), launcher ${intent.component!!.className}")
        val intro = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
        // 21 seconds of looper time let the intro finish and start the next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        intent = shadowOf(intro).nextStartedActivity
        println("intro handed off to ${intent.component!!.className}")
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val splash = main.guiManager.overlays[0].fragment as SplashScreenFragment
        // The banner is the first TextView whose class is named OutlinedText; null until it
        // appears.
        val banner = { find(main.findViewById(android.R.id.content), TextView::class.java) { it.javaClass.simpleName == "OutlinedText" } }
        for (i in 0 until 50) {
            // Stops after at least 11 rounds once the banner shows and the splash has no view.
            // Otherwise it runs up to 50 rounds of 100 ms.
            if (i > 10 && banner() != null && splash.view == null) break
            // The real sleep lets background jobs run while the looper clock advances.
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        println("toolbar: \"${main.dataBinder.toolbar.title}\"")
        println("splash: \"${(splash.dataBinding as SplashScreenBinding?)?.status?.text}\"" + if (splash.view == null) " (hidden)" else "")
        val gate = main.gateDialog
        // When the gate is shown, prints the URL last loaded by the first WebView in the gate
        // dialog.
        println("gate dialog: " + if (gate?.isShowing == true) "shown, ${shadowOf(gate.findViewById<View>(android.R.id.content).let { find(it, WebView::class.java) }).lastLoadedUrl}" else "none")
        println("broadcast banner: " + (banner()?.text ?: "none"))
        dump(main.window.decorView, "  ")
        val root = main.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The gate dialog's window is drawn over the main screen on the same bitmap.
        gate?.window?.decorView?.draw(Canvas(bitmap))
        File("shot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen ${root.width}x${root.height} saved to shot.png")
    }

    private fun dump(v: View, indent: String) {
        // Ids without a resource entry name print nothing instead of failing.
        val id = if (v.id == View.NO_ID) "" else runCatching { " #" + v.resources.getResourceEntryName(v.id) }.getOrDefault("")
        println(indent + v.javaClass.simpleName + id + ((v as? TextView)?.let { " \"${it.text}\"" } ?: "") + if (v.visibility != View.VISIBLE) " (hidden)" else "")
        // Children are printed depth-first, with two more spaces per level.
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), "$indent  ")
    }
}
