package com.telvovia.stb.emu.core.ui.impl.dialogs.web

import unnamed.CommonChecks
import unnamed.DatabaseBlock
import unnamed.DatabaseCalls
import unnamed.SuspendBlock
import unnamed.TaskContinuation
import unnamed.TaskScope
import unnamed.TwoArgCallable
import unnamed.UnitValue

// Coroutine body that stores the URL typed into the dialog for the dialog's profile
class UrlLookupContinuation(private val dialog: HostNotFoundDialog, complection: TaskContinuation) :
    SuspendBlock(2, complection), TwoArgCallable {

    /**
     * Rethrows a failure carried in the resumed result before any dialog state is read.
     */
    override fun invokeSuspend(`$result`: Any?): Any? {
        CommonChecks.throwOnFailure(`$result`)
        val h0 = this.dialog.profileRepository
        val profileId = this.dialog.args.profileId.asLong()
        // The URL is whatever the input field holds when the body runs, not when the coroutine was
        // created.
        val url = this.dialog.binding.urlInput.text.toString()
        val dao = h0.dao
        DatabaseCalls.perform(dao.database, false, true, DatabaseBlock(url, profileId, 3))
        return UnitValue.instance
    }

    override fun create(completion: TaskContinuation, value: Any?): TaskContinuation {
        return UrlLookupContinuation(this.dialog, completion)
    }

    /**
     * Builds a fresh instance for the given continuation and runs its body at once.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val scope = p1 as TaskScope
        (this.create(p2 as TaskContinuation, scope) as UrlLookupContinuation).invokeSuspend(UnitValue.instance)
        return UnitValue.instance
    }
}
