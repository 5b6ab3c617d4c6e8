/*
 * Robolectric tests of the key map screens over the app's database: KeymapActivity lists stored
 * remote-control keys, with deleted ones only when the switch is on, reloads them on resume and
 * opens NewKeymapActivity, which stores the first key pressed and finishes. The first test writes
 * rows straight into remote_controls and remote_control_keys and reads the adapter's rendered
 * rows; the second goes through the add screen, then stops, restarts and resumes the list.
 */
package com.telvovia.stbemu.keymap

import android.view.KeyEvent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
        // Values follow the table's column order; the key code is 100 + id, so key 10 shows as key
        // 110.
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
        // Control 1's rows come from the data the database starts with; the nameless key 11 is
        // never listed, and the deleted Blue stays hidden.
        assertEquals(listOf("OK: key 23", "Back: key 4", "Red: key 110"), rows())

        activity.binding.showDeletedSwitch.isChecked = true
        assertEquals(listOf("OK: key 23", "Back: key 4", "Menu: key 82 (deleted)", "Red: key 110", "Blue: key 112 (deleted)"), rows())

        addKey(13, 1, "Green", 0)
        controller.pause().resume()
        // Green belongs to control 1, so it comes after OK, Back and the deleted Menu and ahead of
        // control 2's keys.
        assertEquals("Green: key 113", rows()[3])

        activity.binding.actionButton.performClick()
        assertEquals(NewKeymapActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun newKeyScreenStoresFirstKeyPressedButNotBack() {
        val keymap = Robolectric.buildActivity(KeymapActivity::class.java).setup()
        fun addKeyScreen(): NewKeymapActivity {
            keymap.get().binding.actionButton.performClick()
            keymap.pause().stop()
            return Robolectric.buildActivity(NewKeymapActivity::class.java, shadowOf(keymap.get()).nextStartedActivity).setup().get()
        }
        fun press(screen: NewKeymapActivity, code: Int) {
            screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            assertTrue(screen.isFinishing)
            keymap.restart().resume()
        }
        val rows = { keymap.get().keyAdapter.items.map { it.toString() } }
        press(addKeyScreen(), KeyEvent.KEYCODE_PROG_RED)
        // The platform names the code (PROG_RED on a device; Robolectric's KeyEvent has no names, so 183)
        val name = KeyEvent.keyCodeToString(KeyEvent.KEYCODE_PROG_RED).removePrefix("KEYCODE_")
        assertEquals(listOf("OK: key 23", "Back: key 4", "$name: key 183"), rows())
        press(addKeyScreen(), KeyEvent.KEYCODE_BACK)
        // Back finishes the screen without storing a row.
        assertEquals(3, rows().size)
    }
}
