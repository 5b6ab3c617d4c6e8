// Stand-ins for the coroutine helpers the compiled code calls: they hand on to kotlinx.coroutines and
// the Kotlin library.
package unnamed

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

object MainThreadPoster {
    @JvmField val instance = Handler(Looper.getMainLooper())
}

/** A coroutine body that blocks: invoke builds one for the given continuation and runs it at once. */
abstract class SuspendBlock(@JvmField val arity: Int, @JvmField val completion: Continuation<Any?>?) : Continuation<Any?>, Function2<Any?, Any?, Any?> {
    override val context: CoroutineContext get() = completion?.context ?: EmptyCoroutineContext

    override fun resumeWith(result: Result<Any?>) {
        completion?.resumeWith(runCatching { invokeSuspend(result.getOrElse { it }) })
    }

    abstract fun invokeSuspend(`$result`: Any?): Any?

    open fun create(completion: Continuation<Any?>, value: Any?): Continuation<Any?> = this

    override fun invoke(p1: Any?, p2: Any?): Any? =
        (create(p2 as Continuation<Any?>, p1) as SuspendBlock).invokeSuspend(Unit)
}

@Suppress("UNCHECKED_CAST")
object CoroutineBuilders {
    /** The mask says which arguments were left at their defaults; a null context is the scope's own. */
    @JvmStatic
    fun launch(scope: CoroutineScope, context: CoroutineContext?, block: Any, mask: Int) =
        scope.launch(context ?: EmptyCoroutineContext, block = block as suspend CoroutineScope.() -> Unit)

    @JvmStatic
    suspend fun withContext(context: CoroutineContext, block: Any): Any? =
        kotlinx.coroutines.withContext(context, block as suspend CoroutineScope.() -> Any?)
}
