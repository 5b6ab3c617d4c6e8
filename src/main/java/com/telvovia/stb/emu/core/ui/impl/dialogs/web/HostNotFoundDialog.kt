/*
 * An alert dialog with one text field for the portal URL. Its OK button launches in the activity's
 * coroutine scope, runs UrlLookupContinuation for this dialog on the IO dispatcher, and only after
 * that returns calls restartAfterActivation back in the scope's context. Injection happens first
 * in init, so profileRepository is set before any button can be pressed.
 */
package com.telvovia.stb.emu.core.ui.impl.dialogs.web

import android.app.AlertDialog
import android.widget.EditText
import com.telvovia.stbemu.activities.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import stbemu.iptvamerica.com.R
import unnamed.Injector
import unnamed.ProfileRepository
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/** Asks for the portal URL of a profile whose host cannot be found; OK stores it and reloads the portal. */
class HostNotFoundDialog(private val activity: MainActivity, profileId: Long) : AlertDialog(activity) {
    class Id(private val value: Long) {
        fun asLong() = value
    }

    class Args(val profileId: Id)

    class Binding(val urlInput: EditText)

    val args = Args(Id(profileId))
    val binding = Binding(EditText(activity))
    lateinit var profileRepository: ProfileRepository

    init {
        // Looks up this class name's injector, which fills profileRepository; it throws if no
        // injector is bound for HostNotFoundDialog.
        Injector.inject(this)
        setTitle(R.string.host_not_found)
        setView(binding.urlInput)
        setButton(BUTTON_POSITIVE, activity.getString(android.R.string.ok)) { _, _ ->
            activity.scope.launch {
                withContext(Dispatchers.IO) {
                    // Returns at once if the continuation finishes without suspending, and
                    // otherwise waits until completion is resumed; either way the restart below
                    // runs only afterwards.
                    suspendCoroutineUninterceptedOrReturn { completion -> UrlLookupContinuation(this@HostNotFoundDialog, completion).invoke(this, completion) }
                }
                activity.restartAfterActivation()
            }
        }
    }
}
