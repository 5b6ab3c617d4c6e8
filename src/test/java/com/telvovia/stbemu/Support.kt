package com.telvovia.stbemu

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.telvovia.stbemu.activities.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Runs the main looper, giving background jobs real time, until the condition holds or time is up. */
fun settle(millis: Long = 3000, until: () -> Boolean = { false }): Boolean {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (until()) return true
        Thread.sleep(20)
    }
    return until()
}

/** MainActivity as the intro hands off to it, with its startup jobs done. */
fun startMain(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { c -> settle { c.get().guiManager.overlays[0].fragment?.view == null } }

/** The first view of the type in the tree that matches. */
fun <T : View> find(view: View, type: Class<T>, match: (T) -> Boolean = { true }): T? {
    if (type.isInstance(view) && match(type.cast(view))) return type.cast(view)
    if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type, match)?.let { return it }
    return null
}
