// Stand-in for Timber: trees that write to android.util.Log.
package unnamed

import android.util.Log

open class LogTree(private val minPriority: Int) {
    open fun emit(priority: Int, error: Throwable?, message: String) {
        if (priority >= minPriority) Log.println(priority, "STB", if (error == null) message else "$message\n${Log.getStackTraceString(error)}")
    }

    fun log(message: String) = emit(Log.DEBUG, null, message)
    fun logError(error: Throwable?, message: String) = emit(Log.ERROR, error, message)
    fun logException(error: Throwable) = emit(Log.ERROR, error, error.toString())
    fun logWarning(message: String) = emit(Log.WARN, null, message)
    fun logWarningWithError(error: Throwable, message: String) = emit(Log.WARN, error, message)
}

object LogForest {
    @JvmField val trees = ArrayList<LogTree>()
    @Volatile @JvmField var treeArray = emptyArray<LogTree>()

    /** Forwards to every planted tree. */
    @JvmField val root: LogTree = object : LogTree(0) {
        override fun emit(priority: Int, error: Throwable?, message: String) {
            for (tree in treeArray) tree.emit(priority, error, message)
        }
    }
}

object AppLog {
    @JvmField val tree = LogForest.root
}
