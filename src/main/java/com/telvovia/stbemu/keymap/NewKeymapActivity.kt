/*
 * Shows a prompt and waits for one key. Back is left to BaseActivity's handling; any other key is
 * inserted as a new, not-deleted row under the first remote control, inside a write transaction,
 * and then the screen closes. Injection must run before the datasource is used.
 */
package com.telvovia.stbemu.keymap

import android.os.Bundle
import android.view.KeyEvent
import android.widget.TextView
import stbemu.iptvamerica.com.R
import unnamed.BaseActivity
import unnamed.Injector
import unnamed.QueryRunner
import unnamed.RemoteControlDatasource

/** Stores the first key pressed, other than Back, as a key of the first remote control. */
class NewKeymapActivity : BaseActivity() {
    lateinit var remoteControlDatasource: RemoteControlDatasource

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so remoteControlDatasource is already set by its injector
        // when the screen starts.
        Injector.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { setText(R.string.press_key_to_add) })
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event)
        // first() throws if there are no remote controls; the seeded database has exactly one.
        val control = remoteControlDatasource.getRemoteControls().first()
        // For example, key code 23 gives KEYCODE_DPAD_CENTER, which is stored as DPAD_CENTER.
        val name = KeyEvent.keyCodeToString(keyCode).removePrefix("KEYCODE_")
        QueryRunner.execute(remoteControlDatasource.dao.database, false, true) {
            it.execSQL("INSERT INTO remote_control_keys (control_id, name, key_code, deleted) VALUES (?, ?, ?, 0)", arrayOf<Any>(control.id, name, keyCode))
        }
        finish()
        // Returning true consumes the key, so no other handler sees it.
        return true
    }
}
