/*
 * UI helpers for the main screen. GuiManager adds overlay fragments into a container and fades
 * them out after five idle seconds. MainMenuController fills the toolbar menu from stored profiles
 * and registered players and writes each choice back to settings. The drawer toggle, adapter and
 * click listener drive the side menu. Small runnables read the input mode or hide the system bars,
 * and HdmiReceiver releases the player when the screen goes off, the device dreams, or HDMI is
 * unplugged.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.media.MediaPlayer.TrackInfo
import android.os.IBinder
import android.view.Menu
import android.view.MenuItem
import android.view.SubMenu
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.telvovia.stbemu.activities.MainActivity
import com.telvovia.stbemu.gui.splashscreen.SplashScreenFragment
import com.telvovia.stbemu.keymap.KeymapActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.lang.ref.SoftReference
import stbemu.iptvamerica.com.R

/** Type 0 is the splash screen. */
class OverlayEntry(private val type: Int) {
    /**
     * Any other type has no fragment, and showOverlay returns without doing anything for it.
     */
    val fragment: BaseFragment? = if (type == 0) SplashScreenFragment() else null

    fun getOverlayType() = type
}

class GuiManager {
    var scope: CoroutineScope? = null
    var fragmentManager: FragmentHost? = null
    var overlayContainer: ViewGroup? = null
    /**
     * hideOverlays walks this list; showOverlay does not add to it, so callers fill it themselves.
     */
    val overlays = ArrayList<OverlayEntry>()
    var currentOverlayType = 0
    private var timer: Job? = null

    fun showOverlay(entry: OverlayEntry, animate: Boolean) {
        val fragment = entry.fragment ?: return
        // Adds the fragment only while it has no view; an overlay that is already shown is faded
        // again in place. Both fragmentManager and overlayContainer must be set by then.
        if (fragment.view == null) fragmentManager!!.add(overlayContainer!!, fragment)
        currentOverlayType = entry.getOverlayType()
        fragment.view?.run {
            // Cancelling stops a fade-out whose end action would otherwise remove this fragment
            // just after it is shown again.
            animate().cancel()
            alpha = if (animate) 0f else 1f
            // Fades from 0 to 1 over the default duration; without animation the overlay is fully
            // opaque at once.
            if (animate) animate().alpha(1f)
        }
    }

    /** Takes the overlays out, at once or after fading them. */
    fun hideOverlays(immediately: Boolean) {
        for (fragment in overlays.mapNotNull { it.fragment }) {
            // Overlays that were never added have no view and are skipped.
            val view = fragment.view ?: continue
            // If fragmentManager is null, the overlays stay; the fade still runs, but its end
            // action removes nothing.
            if (immediately) fragmentManager?.remove(fragment)
            else view.animate().alpha(0f).setDuration(FADE_MS).withEndAction { fragmentManager?.remove(fragment) }
        }
    }

    /** Hides the overlays after some seconds without activity. */
    fun onUserActivity() {
        // Cancelling the previous timer means the overlays hide 5000 ms after the last activity,
        // not the first; with no scope set, nothing is scheduled.
        timer?.cancel()
        timer = scope?.launch {
            delay(IDLE_MS)
            hideOverlays(false)
        }
    }

    companion object {
        const val FADE_MS = 300L
        const val IDLE_MS = 5000L
    }
}

class MainDrawerToggle(activity: MainActivity, private val drawerLayout: DrawerLayout, private val toolbar: Toolbar) : DrawerLayout.DrawerListener {
    @JvmField val delegate = Delegate()

    inner class Delegate {
        fun refresh() {
            toolbar.setNavigationIcon(android.R.drawable.ic_menu_sort_by_size)
            // The description follows the drawer's state, so it changes each time the drawer opens
            // or closes.
            toolbar.navigationContentDescription = if (drawerLayout.isDrawerOpen()) "Close menu" else "Open menu"
        }
    }

    init {
        // The navigation button opens the drawer when it is closed and closes it when it is open.
        toolbar.setNavigationOnClickListener { if (drawerLayout.isDrawerOpen()) drawerLayout.closeDrawer() else drawerLayout.openDrawer() }
    }

    fun syncState() = delegate.refresh()

    override fun onDrawerOpened(drawerView: View) = syncState()

    override fun onDrawerClosed(drawerView: View) = syncState()
}

/** The toolbar menu: profiles and players to choose from, subtitles and audio languages. */
class MainMenuController : Toolbar.OnMenuItemClickListener {
    lateinit var activity: MainActivity
    lateinit var webViewManager: WebViewManager
    lateinit var settingsRepository: SettingsRepositoryImpl
    lateinit var passwordUtils: PasswordUtils
    private val players = ArrayList<String>()

    var menu: Menu? = null
        set(value) {
            // A null menu returns before assignment, so the previous menu is kept and nothing is
            // inflated.
            field = value ?: return
            activity.menuInflater.inflate(R.menu.main_menu, value)
            for (profile in AppComponentHolder.appComponent.profileRepositoryProvider.get().profiles()) {
                // Item ids are profile ids narrowed to Int, and onMenuItemClick widens them back
                // to Long.
                getSubMenu(R.id.menu_select_profile).add(PROFILES, profile.id.toInt(), 0, profile.name)
            }
            for ((name, entry) in (activity.mediaPlayerHelper as MediaPlayerHelperImpl).players) {
                // Player items get ids 0, 1, 2 and so on, in iteration order, equal to their index
                // in players; for example, the second player has id 1 and players[1] holds its
                // name.
                getSubMenu(R.id.menu_select_media_player).add(PLAYERS, players.size, 0, entry.label)
                players.add(name)
            }
        }

    /**
     * Throws if the menu is unset, the item is missing, or the item has no submenu.
     */
    fun getSubMenu(id: Int): SubMenu = menu!!.findItem(id).subMenu!!

    override fun onMenuItemClick(item: MenuItem): Boolean {
        val db = settingsRepository.dataSource.database
        when (item.groupId) {
            PROFILES -> {
                val profileId = item.itemId.toLong()
                // The cached settings object and the table are both updated, because settings are
                // read from the table only once.
                settingsRepository.settings.profileId = profileId
                QueryRunner.execute(db, false, true, ProfileLambdas(profileId, 10))
                // The new profile takes effect only after the restart.
                activity.restartAfterActivation()
            }
            PLAYERS -> {
                val player = players[item.itemId]
                settingsRepository.settings.player = player
                QueryRunner.execute(db, false, true) { it.execSQL("UPDATE settings SET player = ?", arrayOf(player)) }
            }
            // The item id is the track index that listTracks gave it.
            SUBTITLES, AUDIO -> activity.currentPlayer()?.selectTrack(item.itemId)
            else -> return when (item.itemId) {
                R.id.menu_select_subtitle -> listTracks(item, SUBTITLES, TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE)
                R.id.menu_select_audio_lang -> listTracks(item, AUDIO, TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
                else -> false
            }
        }
        return true
    }

    /** Refills the button's submenu, before it opens, from the active player's tracks of those types. */
    private fun listTracks(item: MenuItem, group: Int, vararg types: Int): Boolean {
        val subMenu = item.subMenu!!
        subMenu.clear()
        // Each (index, language) pair becomes an item whose id is the track index; with no player,
        // the submenu stays empty.
        activity.currentPlayer()?.getTracks(*types)?.forEach { (index, language) -> subMenu.add(group, index, 0, language) }
        // Returns false so the click is not consumed and the refilled submenu still opens.
        return false
    }

    companion object {
        const val PROFILES = 1
        const val PLAYERS = 2
        const val SUBTITLES = 3
        const val AUDIO = 4
    }
}

/**
 * Shows the drawer_items string array as plain one-line rows.
 */
class DrawerMenuAdapter(activity: MainActivity, passwordUtils: PasswordUtils, config: AppConfig) :
    ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, activity.resources.getStringArray(R.array.drawer_items))

/** Side menu: the device id popup, then the remote-control keys screen. */
class DrawerItemClickListener(private val activity: MainActivity, @Suppress("UNUSED_PARAMETER") id: Int) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, itemId: Long) {
        // Row 0 opens the device id popup; every other row opens the keymap screen.
        if (position == 0) activity.showDeviceIdPopup() else activity.startActivity(Intent(activity, KeymapActivity::class.java))
    }
}

class UiManager {
    /**
     * A soft reference can be cleared under memory pressure; both getters then return null, as
     * they do before one is set.
     */
    var activityRef: SoftReference<MainActivity>? = null

    fun getPlayerView(): View? = activityRef?.get()?.findViewById(R.id.video_container)

    fun getBrowserView(): View? = activityRef?.get()?.findViewById(R.id.web_view_parent)
}

/** The input mode setting. */
class ActivityLambdas(private val activity: MainActivity, @Suppress("UNUSED_PARAMETER") id: Int) : () -> Any? {
    /**
     * Reads the input mode from the activity's settings each time it is invoked.
     */
    override fun invoke(): Any = activity.settings.inputMode
}

/** Hides the system bars and listens for their return. */
class ActivityRunnables(private val activity: MainActivity, @Suppress("UNUSED_PARAMETER") id: Int) : Runnable {
    @Suppress("DEPRECATION")
    override fun run() {
        val decor = activity.window.decorView
        // Sticky immersive mode hides the status and navigation bars and lets them reappear only
        // briefly after a swipe; the activity is told whenever their visibility changes.
        decor.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        decor.setOnSystemUiVisibilityChangeListener(activity)
    }
}

class PasswordUtils

class PermissionResult(val requestCode: Int, val granted: Boolean)

object DeviceLists {
    /**
     * Empty, so no device id is ever found in it.
     */
    val knownDeviceIds = emptySet<String?>()
}

class CookieRemovalCallback : ValueCallback<Boolean> {
    override fun onReceiveValue(removed: Boolean?) = AppLog.tree.log("Session cookies removed: $removed")
}

class ConfigurationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}
}

object ReceiverRegistrar {
    /**
     * Registered as not exported, so other apps cannot send broadcasts to it, while system
     * broadcasts are still delivered.
     */
    fun register(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) = context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
}

interface HdmiController

/** Screen off, dreaming or HDMI unplugged release the player. */
class HdmiReceiver(private val player: MediaPlayerHelperImpl) : BroadcastReceiver(), HdmiController {
    override fun onReceive(context: Context, intent: Intent) {
        // HDMI_PLUGGED counts as an unplug only when state is false; if the extra is missing it
        // defaults to true, and nothing is released.
        val unplugged = intent.action == "android.intent.action.HDMI_PLUGGED" && !intent.getBooleanExtra("state", true)
        if (unplugged || intent.action == Intent.ACTION_SCREEN_OFF || intent.action == Intent.ACTION_DREAMING_STARTED) player.release()
    }
}

class RemoteControlManager {
    /**
     * Volatile so that a job set on one thread is seen by the others.
     */
    @Volatile var serverJob: Job? = null
}

class UpnpServiceProvider {
    val serviceConnection = object : ServiceConnection {
        // Both callbacks are empty, so binding and unbinding change no state.
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}
        override fun onServiceDisconnected(name: ComponentName?) {}
    }
}
