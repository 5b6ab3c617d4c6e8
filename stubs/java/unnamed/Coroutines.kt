// Stand-ins for the coroutine helpers the compiled code calls: they hand on to kotlinx.coroutines and
// the Kotlin library.
package unnamed

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

typealias TaskContinuation = Continuation<Any?>
typealias TaskScope = CoroutineScope
typealias TwoArgCallable = Function2<Any?, Any?, Any?>

object UnitValue {
    @JvmField val instance = Unit
}

object CoroutineDispatchers {
    @JvmField val defaultDispatcher = Dispatchers.Default
}

object IoDispatcher {
    @JvmField val instance = Dispatchers.IO
}

object MainDispatcherHolder {
    @JvmField val dispatcher = Dispatchers.Main
}

object MainThreadPoster {
    @JvmField val instance = Handler(Looper.getMainLooper())
}

class SynchronizedLazyValue(initializer: () -> Any?) : Lazy<Any?> by lazy(initializer)

/** A coroutine body that blocks: invoke builds one for the given continuation and runs it at once. */
abstract class SuspendBlock(@JvmField val arity: Int, @JvmField val completion: TaskContinuation?) : TaskContinuation, TwoArgCallable {
    override val context: CoroutineContext get() = completion?.context ?: EmptyCoroutineContext

    override fun resumeWith(result: Result<Any?>) {
        completion?.resumeWith(runCatching { invokeSuspend(result.getOrElse { it }) })
    }

    abstract fun invokeSuspend(`$result`: Any?): Any?

    open fun create(completion: TaskContinuation, value: Any?): TaskContinuation = this

    override fun invoke(p1: Any?, p2: Any?): Any? =
        (create(p2 as TaskContinuation, p1) as SuspendBlock).invokeSuspend(UnitValue.instance)
}

@Suppress("UNCHECKED_CAST")
object CoroutineBuilders {
    /** The mask says which arguments were left at their defaults; a null context is the scope's own. */
    @JvmStatic
    fun launch(scope: TaskScope, context: CoroutineContext?, block: Any, mask: Int) =
        scope.launch(context ?: EmptyCoroutineContext, block = block as suspend CoroutineScope.() -> Unit)

    @JvmStatic
    suspend fun withContext(context: CoroutineContext, block: Any): Any? =
        kotlinx.coroutines.withContext(context, block as suspend CoroutineScope.() -> Any?)
}
