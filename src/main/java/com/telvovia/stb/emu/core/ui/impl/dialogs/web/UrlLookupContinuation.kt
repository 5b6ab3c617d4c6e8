/*
 * Runs as a coroutine body that saves the URL from HostNotFoundDialog for that dialog's profile.
 * invoke calls create, which builds a fresh instance bound to the same dialog, and then runs
 * invokeSuspend on it. invokeSuspend reads the profile id and the input text and passes both to
 * one DatabaseCalls.perform call on the profile DAO's database.
 */
package com.telvovia.stb.emu.core.ui.impl.dialogs.web

import unnamed.CommonChecks
import unnamed.DatabaseBlock
import unnamed.DatabaseCalls
import unnamed.SuspendBlock

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

// Coroutine body that stores the URL typed into the dialog for the dialog's profile
class UrlLookupContinuation(private val dialog: HostNotFoundDialog, completion: Continuation<Any?>) :
    SuspendBlock(2, completion), Function2<Any?, Any?, Any?> {

    override fun invokeSuspend(`$result`: Any?): Any? {
        CommonChecks.throwOnFailure(`$result`)
        val repository = this.dialog.profileRepository
        val profileId = this.dialog.args.profileId.asLong()
        // The field is read when the body runs, not when the coroutine starts, so any edits made
        // in between are what gets saved.
        val url = this.dialog.binding.urlInput.text.toString()
        val dao = repository.dao
        DatabaseCalls.perform(dao.database, false, true, DatabaseBlock(url, profileId, 3))
        return Unit
    }

    override fun create(completion: Continuation<Any?>, value: Any?): Continuation<Any?> {
        return UrlLookupContinuation(this.dialog, completion)
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val scope = p1 as CoroutineScope
        (this.create(p2 as Continuation<Any?>, scope) as UrlLookupContinuation).invokeSuspend(Unit)
        return Unit
    }
}
