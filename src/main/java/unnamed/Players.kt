// The exo, ijk, auto, vlc and mpv engines can't be had here: their factories (4, 5, 6) hand on to the
// platform player.
package unnamed

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.ref.SoftReference

interface MediaPlayerHelper

/**
 * Keeps the players by name and the one active engine. The page calls play, which builds a new
 * engine in the container and sends that engine's events to playerEvents.
 */
class MediaPlayerHelperImpl(private val settings: SettingsRepositoryImpl) : MediaPlayerHelper {
    class Entry(val label: Int, val factory: PlayerFactories)

    /**
     * Iteration follows first registration; registering a name again replaces its entry in place.
     */
    val players = LinkedHashMap<String, Entry>()
    private var defaultPlayer = ""
    var scope: CoroutineScope? = null
    var videoContainerRef: SoftReference<View>? = null
    val playerEvents = EventSubject<Any>()
    /**
     * Null when nothing plays or when the external player was chosen.
     */
    var player: PlayerEngine? = null

    fun getActivePlayer() = player

    fun registerPlayer(name: String, label: Int, factory: PlayerFactories) = registerPlayerWithDefault(name, label, factory, false)

    fun registerPlayerWithDefault(name: String, label: Int, factory: PlayerFactories, isDefault: Boolean) {
        players[name] = Entry(label, factory)
        // A later default registration overrides an earlier one.
        if (isDefault) defaultPlayer = name
    }

    /** From the portal page: plays the URL with the chosen player, else the default one. */
    @JavascriptInterface
    fun play(url: String) {
        // JavaScript interface calls arrive off the UI thread, so the work moves to Main. With no
        // scope set, nothing happens.
        scope?.launch(Dispatchers.Main) {
            // The player named in the settings wins. An unknown name falls back to the default,
            // and with neither the call ends.
            val entry = players[settings.settings.player] ?: players[defaultPlayer] ?: return@launch
            // The container may already be gone, since the reference is soft.
            val container = videoContainerRef?.get() as ViewGroup? ?: return@launch
            // The old engine is released first, so at most one engine plays in the container.
            release()
            player = entry.factory.create(container, url, playerEvents)
        }
    }

    fun release() {
        // Clearing the field makes a second call do nothing.
        player?.onDestroy()
        player = null
    }
}

interface PlayerEngine {
    fun onDestroy()
    fun updateParentView()
    fun changeSurfaceSize()
    fun setPipMode(pip: Boolean)
    fun isFullScreen(): Boolean
    fun isOnFront(): Boolean
    /** The tracks of these MediaPlayer.TrackInfo types: index to language. */
    fun getTracks(vararg types: Int): Map<Int, String>
    /**
     * Takes an index from the keys that getTracks returns.
     */
    fun selectTrack(index: Int)
}

/** Plays on the platform MediaPlayer in a surface filling the video container. */
class VideoPlayer(private val container: ViewGroup, url: String, private val events: EventSubject<Any>) : PlayerEngine, SurfaceHolder.Callback {
    private val surface = SurfaceView(container.context)
    private val media = MediaPlayer()
    private var pip = false

    init {
        // -1 is MATCH_PARENT, so the surface fills the container.
        container.addView(surface, ViewGroup.LayoutParams(-1, -1))
        surface.holder.addCallback(this)
        media.setOnPreparedListener {
            it.start()
            events.onNext("playing $url")
        }
        media.setOnCompletionListener { events.onNext("completed $url") }
        // Returning true marks the error as handled, so the completion listener is not called for
        // it.
        media.setOnErrorListener { _, what, _ -> events.onNext("error $what").let { true } }
        // A bad URL sends an error event instead of failing construction; the engine is still
        // returned but never starts.
        try {
            media.setDataSource(url)
            media.prepareAsync()
            events.onNext("preparing $url")
        } catch (e: Exception) {
            events.onNext("error $e")
        }
    }

    /**
     * The display is attached only once the surface exists, which can be after preparing has
     * begun.
     */
    override fun surfaceCreated(holder: SurfaceHolder) = media.setDisplay(holder)
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = changeSurfaceSize()
    override fun surfaceDestroyed(holder: SurfaceHolder) = media.setDisplay(null)

    override fun onDestroy() {
        media.release()
        container.removeView(surface)
        events.onNext("released")
    }

    override fun updateParentView() {
        surface.layoutParams = surface.layoutParams.apply { width = -1; height = -1 }
        container.requestLayout()
    }

    /** The surface takes the video's size; in PiP it fills the window. */
    override fun changeSurfaceSize() {
        // Before the video size is known the width is 0, so the layout size is used. Once known, a
        // 1920x1080 video sets a 1920x1080 buffer.
        if (pip || media.videoWidth <= 0) surface.holder.setSizeFromLayout() else surface.holder.setFixedSize(media.videoWidth, media.videoHeight)
    }

    override fun setPipMode(pip: Boolean) {
        this.pip = pip
        changeSurfaceSize()
    }

    /**
     * True only when both dimensions are MATCH_PARENT; a container with no layout params gives
     * false.
     */
    override fun isFullScreen() = container.layoutParams?.let { it.width == -1 && it.height == -1 } ?: false

    /**
     * True when the container is its parent's last child, which a ViewGroup draws on top by
     * default.
     */
    override fun isOnFront() = (container.parent as? ViewGroup)?.let { it.indexOfChild(container) == it.childCount - 1 } ?: false

    /**
     * Indexes come from the full track list, so they stay valid for selectTrack. For example, with
     * video, English audio and a subtitle, asking for MEDIA_TRACK_TYPE_AUDIO gives {1: "eng"}.
     */
    override fun getTracks(vararg types: Int) = media.trackInfo.withIndex().filter { it.value.trackType in types }.associate { it.index to it.value.language }

    override fun selectTrack(index: Int) = media.selectTrack(index)
}

/** Kind 3 hands the URL to an outside player (result 1002); the others play in the app. */
class PlayerFactories(private val kind: Int) {
    fun create(container: ViewGroup, url: String, events: EventSubject<Any>): PlayerEngine? {
        if (kind != 3) return VideoPlayer(container, url, events)
        (container.context as Activity).startActivityForResult(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*"), 1002)
        return null
    }
}

/** Logs each player event. */
class CallbackLambdas(@Suppress("UNUSED_PARAMETER") id: Int) : (Any?) -> Unit {
    override fun invoke(event: Any?) = AppLog.tree.log("Player event: $event")
}
