package com.telvovia.stbemu.keymap

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.AppComponentHolder

@RunWith(RobolectricTestRunner::class)
class KeymapTest {
    @Test
    fun listsKeysOfEveryControlBySwitchAndReloadsOnResume() {
        val db = AppComponentHolder.appComponent.databaseProvider.get().database
        fun addKey(id: Int, control: Int, name: String?, deleted: Int) =
            db.execSQL("INSERT INTO remote_control_keys VALUES (?, ?, ?, ?, ?)", arrayOf<Any?>(id, control, name, 100 + id, deleted))
        db.execSQL("INSERT INTO remote_controls VALUES (?, ?)", arrayOf<Any>(2, "Second"))
        addKey(10, 2, "Red", 0)
        addKey(11, 2, null, 0)
        addKey(12, 2, "Blue", 1)
        val controller = Robolectric.buildActivity(KeymapActivity::class.java).setup()
        val activity = controller.get()
        val list = activity.binding.keyList
        fun rows() = (0 until activity.keyAdapter.count).map { (activity.keyAdapter.getView(it, null, list) as TextView).text.toString() }
        assertEquals(listOf("OK: key 23", "Back: key 4", "Red: key 110"), rows())

        activity.binding.showDeletedSwitch.isChecked = true
        assertEquals(listOf("OK: key 23", "Back: key 4", "Menu: key 82 (deleted)", "Red: key 110", "Blue: key 112 (deleted)"), rows())

        addKey(13, 1, "Green", 0)
        controller.pause().resume()
        assertEquals("Green: key 113", rows()[3])

        activity.binding.actionButton.performClick()
        assertEquals(NewKeymapActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
