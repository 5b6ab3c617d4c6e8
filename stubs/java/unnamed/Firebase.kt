// Stand-ins for Firebase Crashlytics and Performance: settings kept locally, nothing is sent anywhere.
package unnamed

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

/** Records the application context that the library stand-ins start from. */
object BaseContextInstaller {
    @JvmStatic
    var context: Context? = null

    @JvmStatic
    fun install(app: Application, @Suppress("UNUSED_PARAMETER") split: Boolean) {
        context = app
    }
}

class FirebaseAppHandle private constructor(val context: Context) {
    val components: Map<Class<*>, Any> =
        mapOf(CrashReporter::class.java to CrashReporter(context), PerformanceMonitor::class.java to PerformanceMonitor(context))

    /** The app is never deleted here. */
    fun ensureAlive() = check(BaseContextInstaller.context != null) { "FirebaseApp was deleted" }

    companion object {
        private var default: FirebaseAppHandle? = null

        /** One default app for the installed context. */
        @JvmStatic
        @Synchronized
        fun getDefault(): FirebaseAppHandle {
            val context = BaseContextInstaller.context ?: throw IllegalStateException("Default FirebaseApp is not initialized")
            return default?.takeIf { it.context === context } ?: FirebaseAppHandle(context).also { default = it }
        }
    }
}

class CrashReporter(context: Context) {
    @JvmField val core = Core(context)

    class Core(context: Context) {
        @JvmField val collectionSettings = CollectionSettings(context)
    }
}

class CollectionSettings(context: Context) {
    @JvmField var enabledOverride: Boolean? = null
    @JvmField val preferences: SharedPreferences = context.getSharedPreferences("com.google.firebase.crashlytics", 0)
    @JvmField val taskLock = Any()
    @JvmField var signalled = false
    @JvmField var collectionSignal = TaskSignal()

    /** The override, else the stored preference, else on. */
    fun isCollectionEnabled(): Boolean =
        enabledOverride ?: preferences.getBoolean("firebase_crashlytics_collection_enabled", true)
}

/** Completes once; a second completion is an error. */
class TaskSignal {
    var result: Any? = null
    var isComplete = false
        private set

    @Synchronized
    fun complete(value: Any?) {
        check(!isComplete) { "Task is already complete" }
        isComplete = true
        result = value
    }
}

class PerformanceMonitor(context: Context) {
    @JvmField val configResolver = ConfigResolver(context)
    @JvmField var enabledOverride: Boolean? = null

    class Logger {
        @JvmField var isLogging = true
    }

    companion object {
        @JvmField val logger = Logger()
    }
}

class ConfigResolver(context: Context) {
    @JvmField val deviceCache = DeviceCache(context.getSharedPreferences("FirebasePerfSharedPrefs", 0))

    fun isPermanentlyDisabled() = deviceCache.preferences.getBoolean("firebase_performance_collection_deactivated", false)
}

class DeviceCache(@JvmField val preferences: SharedPreferences) {
    fun setValue(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()
}
