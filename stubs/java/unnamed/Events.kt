// Stand-ins for the reactive library: a subject, its observers and their disposal.
package unnamed

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/** Keeps its latest value and hands it to each new observer first. */
class EventSubject<T> {
    private val observers = CopyOnWriteArrayList<EventObserver>()
    private var latest: Any? = null
    private var hasValue = false

    @Synchronized
    fun onNext(value: T) {
        latest = value
        hasValue = true
        for (observer in observers) observer.next(value)
    }

    /** A subject that delivers this one's values through the handler. */
    @Suppress("UNCHECKED_CAST")
    fun observeOn(handler: Handler): EventSubject<T> = EventSubject<T>().also { target ->
        subscribe(EventObserver({ value -> handler.post { target.onNext(value as T) } }, DefaultCallbacks.errorHandler, DefaultCallbacks.emptyAction))
    }

    @Synchronized
    fun subscribe(observer: EventObserver) {
        observers.add(observer)
        if (hasValue) observer.next(latest)
    }
}

typealias EventRelay<T> = EventSubject<T>

class EventObserver(val onNext: (Any?) -> Unit, val onError: (Throwable) -> Unit, val onComplete: () -> Unit) {
    @Volatile @JvmField var disposed = false

    fun next(value: Any?) {
        if (disposed) return
        try {
            onNext(value)
        } catch (e: Exception) {
            onError(e)
        }
    }
}

class ResourceSet : HashSet<EventObserver>()

class DisposableSet(@Suppress("UNUSED_PARAMETER") capacity: Int) {
    @Volatile @JvmField var disposed = false
    @JvmField var resources: Any? = ResourceSet()

    companion object {
        @JvmStatic
        fun disposeAll(resources: ResourceSet?) = resources?.forEach(DisposableUtils::dispose)
    }
}

object DisposableUtils {
    @JvmStatic
    fun dispose(observer: EventObserver) {
        observer.disposed = true
    }
}

object DefaultCallbacks {
    @JvmField val errorHandler: (Throwable) -> Unit = { AppLog.tree.logError(it, "Event error") }
    @JvmField val emptyAction: () -> Unit = {}
}

object MainThreadScheduler {
    @JvmStatic
    fun get() = Handler(Looper.getMainLooper())
}
