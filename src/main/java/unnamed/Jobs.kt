// Coroutine bodies of MainActivity's jobs.
package unnamed

import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.widget.Toast
import com.telvovia.stbemu.activities.MainActivity
import com.telvovia.stbemu.gui.splashscreen.SplashScreenFragment
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import stbemu.iptvamerica.com.R

/**
 * Casts to SettingsRepositoryImpl, so any other repository implementation makes this getter throw
 * ClassCastException.
 */
internal val MainActivity.settings get() = (settingsRepository.get() as SettingsRepositoryImpl).settings
/**
 * Returns the first overlay fragment that is a SplashScreenFragment, or null, which is why callers
 * use null-safe calls.
 */
private val MainActivity.splash get() = guiManager.overlays.firstNotNullOfOrNull { it.fragment as? SplashScreenFragment }

/**
 * Returns null and does nothing until both binding and model exist. Setting the field alone does
 * not update the view; the change notification is what makes the bound view show the new text.
 */
private fun SplashScreenFragment.showStatus(text: String) = dataBinding?.model?.run {
    statusText = text
    notifyPropertyChanged(STATUS_TEXT)
}

/** Loads the settings and the current profile off the main thread. */
class OnCreateJob(private val activity: MainActivity, completion: Continuation<Any?>?) : SuspendBlock(2, completion) {
    override fun invokeSuspend(`$result`: Any?): Any {
        // A missing profile prints as "null".
        AppLog.tree.log("Settings loaded, orientation ${activity.settings.screenOrientation}, profile ${(activity.config as AppConfigImpl).profile?.name}")
        return Unit
    }
}

/**
 * Asks for lasting music-stream focus with no listener, and ignores whether focus was granted.
 */
class AudioSetupJob(private val activity: MainActivity, completion: Continuation<Any?>?) : SuspendBlock(2, completion) {
    @Suppress("DEPRECATION")
    override fun invokeSuspend(`$result`: Any?): Any {
        (activity.getSystemService(AudioManager::class.java)).requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        return Unit
    }
}

class CookieErrorJob(private val activity: MainActivity, private val error: Exception, completion: Continuation<Any?>?) : SuspendBlock(2, completion) {
    override fun invokeSuspend(`$result`: Any?): Any {
        AppLog.tree.logError(error, "Browser unavailable")
        Toast.makeText(activity, R.string.browser_unavailable, Toast.LENGTH_LONG).show()
        return Unit
    }
}

/** Shows each progress text as the splash's status. */
class OverlaySetupJob(private val activity: MainActivity, completion: Continuation<Any?>?) : SuspendBlock(2, completion) {
    override fun invokeSuspend(`$result`: Any?): Any {
        // Looked up once: if no splash exists at this point, every later progress text is dropped.
        val splash = activity.splash
        // Texts are moved to the main scheduler before they touch the binding, and each item is
        // cast to String.
        activity.progressSubject.observeOn(MainThreadScheduler.get())
            .subscribe(EventObserver({ splash?.showStatus(it as String) }, DefaultCallbacks.errorHandler, DefaultCallbacks.emptyAction))
        return Unit
    }
}

/**
 * Returns a suspend lambda instead of a job object, and loads the portal content before the
 * settings sync.
 */
fun PortalStartJob(activity: MainActivity, @Suppress("UNUSED_PARAMETER") completion: Continuation<Any?>?): suspend CoroutineScope.() -> Unit = {
    MainActivity.loadPortalContent(activity)
    MainActivity.syncSettings(activity)
}

/** The current profile's name. */
class LoadContentJob(private val activity: MainActivity, completion: Continuation<Any?>?) : SuspendBlock(2, completion) {
    /**
     * The job's result is the profile name instead of Unit, or "" when there is no profile.
     */
    override fun invokeSuspend(`$result`: Any?): Any = (activity.config as AppConfigImpl).profile?.name ?: ""
}

class ApplyContentJob(private val activity: MainActivity, private val content: String, completion: Continuation<Any?>?) : SuspendBlock(2, completion) {
    override fun invokeSuspend(`$result`: Any?): Any {
        // Without a splash, only the overlay hides. With one, the status gets the content and the
        // progress hides first.
        activity.splash?.let { splash ->
            splash.showStatus(content)
            splash.hideProgress()
        }
        activity.hideGuiOverlay()
        return Unit
    }
}

/** Applies the orientation setting. */
class SettingsSyncJob(private val activity: MainActivity, completion: Continuation<Any?>?) : SuspendBlock(2, completion) {
    override fun invokeSuspend(`$result`: Any?): Any {
        // Only these three values pick an orientation; anything else, null included, leaves it
        // unspecified. For example, "reverse_landscape" gives
        // SCREEN_ORIENTATION_REVERSE_LANDSCAPE.
        activity.requestedOrientation = when (activity.settings.screenOrientation) {
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            "reverse_landscape" -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        return Unit
    }
}

/**
 * Releases only the player; the web views stay.
 */
class StopJob(private val activity: MainActivity, completion: Continuation<Any?>?) : SuspendBlock(2, completion) {
    override fun invokeSuspend(`$result`: Any?): Any {
        (activity.mediaPlayerHelper as MediaPlayerHelperImpl).release()
        return Unit
    }
}

/**
 * Releases the player, then removes every portal web view from its parent and destroys it.
 */
class FinishingJob(private val activity: MainActivity, completion: Continuation<Any?>?) : SuspendBlock(2, completion) {
    override fun invokeSuspend(`$result`: Any?): Any {
        (activity.mediaPlayerHelper as MediaPlayerHelperImpl).release()
        (activity.webViewManager as WebViewManagerImpl).destroy()
        return Unit
    }
}

class RestartJob(private val activity: MainActivity, completion: Continuation<Any?>?) : SuspendBlock(2, completion) {
    override fun invokeSuspend(`$result`: Any?): Any {
        // Does nothing without a profile URL or an active web view.
        activity.portalManager.loadPortal()
        return Unit
    }
}

class InitIntentJob(private val activity: MainActivity, completion: Continuation<Any?>?) : SuspendBlock(2, completion) {
    override fun invokeSuspend(`$result`: Any?): Any {
        activity.restartAfterActivation()
        return Unit
    }
}

/**
 * Property id that showStatus notifies for the status text.
 */
private const val STATUS_TEXT = 12
