/*
 * Hosts the app's main screen: it wires injected managers together, builds the toolbar menu,
 * drawer and overlays, and keeps the portal behind an activation check. onCreate takes the
 * managers from the app component and registers the player engines. onStart runs the one-time UI
 * setup and launches background jobs on the lifecycle scope. onResume either shows the activation
 * dialog or, on the first resume, loads the portal. Touch, progress and permission results are
 * pushed into event subjects for other components to observe, and the static activated flag is
 * shared across instances, so it survives the recreate done after activation passes.
 */
package com.telvovia.stbemu.activities

import android.app.AlertDialog
import android.app.Dialog
import android.app.backup.BackupManager
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.media.AudioManager
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.KeyEvent
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebView

import com.telvovia.stbemu.ActivationManager
import com.telvovia.stbemu.ActivationWatcher
import com.telvovia.stbemu.WebViewSupport

import java.lang.ref.SoftReference
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import java.util.Optional

import dagger.Lazy
import dagger.internal.DoubleCheck

import kotlinx.coroutines.Dispatchers

import stbemu.iptvamerica.com.R

import unnamed.ActivityLambdas
import unnamed.ActivityMainBinding
import unnamed.ActivityRunnables
import unnamed.AppComponentHolder
import unnamed.AppConfig
import unnamed.AppConfigImpl
import unnamed.AppLog
import unnamed.ApplyContentJob
import unnamed.AudioSetupJob
import unnamed.BaseActivity
import unnamed.BindingUtils
import unnamed.CallbackLambdas
import unnamed.ConfigurationReceiver
import unnamed.ConsumerAdapter
import unnamed.CookieErrorJob
import unnamed.CookieRemovalCallback
import unnamed.CoroutineBuilders
import unnamed.DefaultCallbacks
import unnamed.DeviceLists
import unnamed.DisposableSet
import unnamed.DisposableUtils
import unnamed.DrawerItemClickListener
import unnamed.DrawerMenuAdapter
import unnamed.EventObserver
import unnamed.EventRelay
import unnamed.EventSubject
import unnamed.FinishingJob
import unnamed.GuiManager
import unnamed.HandlerLambdas
import unnamed.HdmiController
import unnamed.HdmiReceiver
import unnamed.InitIntentJob
import unnamed.KeyInputHandler
import unnamed.LoadContentJob
import unnamed.MainDrawerToggle
import unnamed.MainMenuController
import unnamed.MainThreadPoster
import unnamed.MainThreadScheduler
import unnamed.MediaPlayerHelper
import unnamed.MediaPlayerHelperImpl
import unnamed.OnCreateJob
import unnamed.OverlayEntry
import unnamed.OverlaySetupJob
import unnamed.PasswordUtils
import unnamed.PermissionResult
import unnamed.PlayerEngine
import unnamed.PlayerFactories
import unnamed.PortalHost
import unnamed.PortalManager
import unnamed.PortalStartJob
import unnamed.ProfileLambdas
import unnamed.QueryRunner
import unnamed.ReceiverRegistrar
import unnamed.RemoteControlManager
import unnamed.RemoteKey
import unnamed.ResourceSet
import unnamed.RestartJob
import unnamed.ScopeUtils
import unnamed.SettingsRepositoryImpl
import unnamed.SettingsSyncJob
import unnamed.StbWebViewImpl
import unnamed.StopJob
import unnamed.UiManager
import unnamed.UpnpServiceProvider
import unnamed.VideoPlayer
import unnamed.WebViewManager
import unnamed.WebViewManagerImpl

class MainActivity : BaseActivity(), View.OnSystemUiVisibilityChangeListener, PortalHost {
    /**
     * Set in onCreate from the activity_main layout; every view access in this class goes through
     * it, so it must not be read before setContentView runs.
     */
    lateinit var dataBinder: ActivityMainBinding

    /**
     * Built in onStart rather than onCreate, so onConfigurationChanged and onPostCreate rely on
     * onStart having run before them.
     */
    lateinit var drawerToggle: MainDrawerToggle
    lateinit var mediaPlayerHelper: MediaPlayerHelper
    /**
     * Wrapped by DoubleCheck.lazy in onCreate, so the repository is created on the first get() and
     * the same instance is returned afterwards.
     */
    lateinit var settingsRepository: Lazy<*>
    lateinit var secondaryRepository: Lazy<*>
    lateinit var config: AppConfig
    lateinit var webViewManager: WebViewManager
    lateinit var remoteControlManagerLazy: Lazy<*>
    lateinit var portalManager: PortalManager
    lateinit var usbDeviceManagerLazy: Lazy<*>
    lateinit var upnpServiceProviderLazy: Lazy<*>
    lateinit var uiManager: UiManager
    lateinit var hdmiController: HdmiController
    lateinit var deviceManagerLazy: Lazy<*>
    lateinit var guiManager: GuiManager
    lateinit var passwordUtils: PasswordUtils

    /**
     * Guards the one-time setup in onStart; it is set to true at the end of the first onStart, so
     * later restarts only resubscribe to player events.
     */
    var startupDone = false
    /**
     * When true, dispatchTouchEvent treats every ACTION_DOWN as a touch, whatever the tool type or
     * input mode.
     */
    var forceTouch = false
    var pendingFlag = false

    val configurationReceiver = ConfigurationReceiver()
    val eventSubject = EventRelay<Int>()
    /**
     * Receives the localized splash progress text from emitProgress during the first onStart.
     */
    val progressSubject = EventSubject<String>()
    /**
     * Gets every non-down motion event and the ACTION_DOWN touches outside the visible header
     * band.
     */
    val touchSubject = EventSubject<MotionEvent>()
    var firstResume = true
    /**
     * Cleared while in picture-in-picture so touches there do not report user activity to
     * guiManager; restored when PiP ends.
     */
    var allowTouchFocus = true

    /**
     * Fed by onRequestPermissionsResult with the request code and whether the first permission was
     * granted.
     */
    val permissionSubject = EventSubject<PermissionResult>()

    val disposables = DisposableSet(0)

    /**
     * Computed once, on first access, from the ActivityLambdas initializer; dispatchTouchEvent
     * compares its value with 2 on each ACTION_DOWN.
     */
    val inputModeLazy = lazy(ActivityLambdas(this, 8))

    /**
     * Three states: null before the first completed resume of this instance, true after it, and
     * false after onPause, so onResume runs the profile and portal block only while it is null.
     */
    var wasActivated: Boolean? = null
    lateinit var optionsMenu: MainMenuController
    /**
     * Holds the activation dialog so showActivationGate can reuse it and onDestroy or
     * onActivationPassed can dismiss it.
     */
    var gateDialog: Dialog? = null

    var activationPassed = false
    var playerEventsObserver: EventObserver? = null

    /**
     * Only ACTION_DOWN is classified: a finger touch outside input mode 2 (or forceTouch) counts
     * as touch. Any other down event, such as a mouse click, nudges the active web view's input
     * handler when the primary button is pressed. Super is always called, so consuming the event
     * is left to the view tree.
     */
    override fun dispatchTouchEvent(motionEvent: MotionEvent): Boolean {
        if (motionEvent.action == MotionEvent.ACTION_DOWN) {
            val isTouch = motionEvent.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER &&
                    (inputModeLazy.value as Number).toInt() != 2
            if (isTouch || forceTouch) {
                // Touches on the visible header bar are not forwarded
                val shouldPass = dataBinder.headerBar.header.visibility != View.VISIBLE ||
                        !(motionEvent.y > 0 && motionEvent.y < dataBinder.headerBar.header.measuredHeight)
                if (shouldPass) {
                    touchSubject.onNext(motionEvent)
                    if (allowTouchFocus) {
                        guiManager.onUserActivity()
                    }
                }
            } else {
                if (motionEvent.buttonState == MotionEvent.BUTTON_PRIMARY) {
                    val webView = (webViewManager as WebViewManagerImpl).getActiveWebView()
                    val optional = Optional.ofNullable(
                        if (webView != null) (webView as StbWebViewImpl).getInputHandler() else null
                    )
                    // Optional.ofNullable turns a missing web view or handler into an empty
                    // Optional, so the consumer only runs when both exist.
                    optional.ifPresent(ConsumerAdapter(HandlerLambdas(18), 1))
                }
                // Non-touch down events always count as user activity, even while allowTouchFocus
                // is false.
                guiManager.onUserActivity()
            }
        } else {
            // Moves, ups and cancels are forwarded unfiltered, including those of gestures whose
            // down event was dropped.
            touchSubject.onNext(motionEvent)
        }
        return super.dispatchTouchEvent(motionEvent)
    }

    fun isLoaded(): Boolean {
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Turns JavaScript back on for web view 1 and, when the active player is a
            // VideoPlayer, runs the back-key handling; any RuntimeException is only logged, so a
            // failure here never reaches the caller.
            1002 -> try {
                (webViewManager as WebViewManagerImpl).getWebView(1)?.settings?.javaScriptEnabled = true
                val player = (mediaPlayerHelper as MediaPlayerHelperImpl).getActivePlayer()
                if (player is VideoPlayer) {
                    handleBackKey(player)
                }
            } catch (e: RuntimeException) {
                AppLog.tree.logError(e, "Cannot get activity result")
            }

            // Only RESULT_OK restarts; a cancelled result leaves the activity as it is.
            1003 -> if (resultCode == RESULT_OK) {
                restartAfterActivation()
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The stored orientation setting overrides the system value before super sees it:
        // "landscape" and "reverse_landscape" map to landscape, and any other value, including an
        // empty one, maps to portrait.
        val orientation = (settingsRepository.get() as SettingsRepositoryImpl).settings.screenOrientation
        if (orientation == "reverse_landscape" ||
            orientation == "landscape"
        ) {
            newConfig.orientation = Configuration.ORIENTATION_LANDSCAPE
        } else {
            newConfig.orientation = Configuration.ORIENTATION_PORTRAIT
        }
        super.onConfigurationChanged(newConfig)
        // The toggle is refreshed after super so it draws against the updated configuration.
        drawerToggle.delegate.refresh()
        drawerToggle.syncState()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {

        // requestFeature must come before super.onCreate and setContentView; requesting a window
        // feature after content exists throws.
        window.requestFeature(Window.FEATURE_ACTION_MODE_OVERLAY)
        setTheme(R.style.Theme_STBMainActivity_NoActionBar)
        super.onCreate(savedInstanceState)

        // Recomputed on every creation, including the recreate that follows a passed activation.
        activated = ActivationManager.checkActivation(this@MainActivity)
        ActivationWatcher.trackActivity(this)

        // Managers used on every path are fetched eagerly; the rest are DoubleCheck lazies that
        // are built on first use. Several lazies are created here without being stored.
        val component = AppComponentHolder.appComponent
        mediaPlayerHelper = component.mediaPlayerHelperProvider.get()
        settingsRepository = DoubleCheck.lazy(component.settingsRepositoryProvider)
        secondaryRepository = DoubleCheck.lazy(component.secondaryRepositoryProvider)
        config = component.configProvider.get()
        webViewManager = component.webViewManagerProvider.get()
        remoteControlManagerLazy = DoubleCheck.lazy(component.remoteControlManagerProvider)
        DoubleCheck.lazy(component.optionalServiceProvider)
        portalManager = component.portalManagerProvider.get()
        usbDeviceManagerLazy = DoubleCheck.lazy(component.usbDeviceManagerProvider)
        upnpServiceProviderLazy = DoubleCheck.lazy(component.upnpServiceProviderProvider)
        uiManager = component.uiManagerProvider.get()
        hdmiController = component.hdmiControllerProvider.get()
        deviceManagerLazy = DoubleCheck.lazy(component.deviceManagerProvider)
        DoubleCheck.lazy(component.secondaryServiceProvider)
        DoubleCheck.lazy(component.tertiaryServiceProvider)
        DoubleCheck.lazy(component.auxiliaryServiceProvider)
        guiManager = component.guiManagerProvider.get()
        passwordUtils = component.passwordUtilsProvider.get()

        // Back references are handed out before the players are registered and the layout is
        // inflated, so the managers can reach this activity from then on.
        portalManager.host = this
        guiManager.scope = ScopeUtils.lifecycleScope(this)
        uiManager.activityRef = SoftReference(this)
        val playerHelper = mediaPlayerHelper as MediaPlayerHelperImpl
        playerHelper.scope = ScopeUtils.lifecycleScope(this)
        // The string key identifies each engine; only "exo" is registered through
        // registerPlayerWithDefault with true, and "auto", "ijk" and "exo" all pass the same
        // factory argument.
        playerHelper.registerPlayer("internal", R.string.internal_player_name, PlayerFactories(2))
        playerHelper.registerPlayer("external", R.string.external_player_name, PlayerFactories(3))
        playerHelper.registerPlayerWithDefault("exo", R.string.player_name_exo, PlayerFactories(4), true)
        playerHelper.registerPlayer("auto", R.string.auto_player_name, PlayerFactories(4))
        playerHelper.registerPlayer("ijk", R.string.player_name_ijk, PlayerFactories(4))
        playerHelper.registerPlayer("vlc", R.string.player_name_vlc, PlayerFactories(5))
        playerHelper.registerPlayer("mpv", R.string.player_name_mpv, PlayerFactories(6))

        dataBinder = BindingUtils.setContentView(this, R.layout.activity_main) as ActivityMainBinding

        // Runs on the IO dispatcher in the lifecycle scope, so it is cancelled when the activity
        // is destroyed.
        CoroutineBuilders.launch(ScopeUtils.lifecycleScope(this), Dispatchers.IO, OnCreateJob(this, null), 2)

        window.setFormat(PixelFormat.RGBA_8888)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)

        val videoContainer = findViewById<View>(R.id.video_container)
        // Kept as a SoftReference so the helper does not hold the view hierarchy strongly.
        playerHelper.videoContainerRef = SoftReference(videoContainer)

        val fragmentManager = supportFragmentManager
        val container = dataBinder.overlayParent
        guiManager.fragmentManager = fragmentManager
        guiManager.overlayContainer = container

        val overlayList = listOf(OverlayEntry(0), OverlayEntry(1))
        guiManager.apply {
            // The non-empty check protects both overlayList[0] below and the firstOrNull lookup in
            // onStart.
            require(overlayList.isNotEmpty())
            overlays.addAll(overlayList)
        }
        guiManager.currentOverlayType = overlayList[0].getOverlayType()
        dataBinder.toolbar.title = getString(R.string.toolbar_text, getString(R.string.application_name), "v2.0.21.00")

        val menu = dataBinder.toolbar.menu
        val menuController = MainMenuController()
        menuController.activity = this
        menuController.menu = menu
        val menuComponent = AppComponentHolder.appComponent
        menuComponent.configProvider.get()
        menuComponent.mediaPlayerHelperProvider.get()
        menuController.webViewManager = menuComponent.webViewManagerProvider.get()
        menuController.settingsRepository = menuComponent.settingsRepositoryProvider.get()
        menuController.passwordUtils = menuComponent.passwordUtilsProvider.get()
        menuComponent.guiManagerProvider.get()
        // Profile, media player, subtitle and audio-language submenus are forced visible; the last
        // two also get icons.
        menuController.getSubMenu(R.id.menu_select_profile).item.isVisible = true
        menuController.getSubMenu(R.id.menu_select_media_player).item.isVisible = true
        menuController.getSubMenu(R.id.menu_select_subtitle).apply {
            setIcon(R.drawable.subtitles)
            item.isVisible = true
        }
        menuController.getSubMenu(R.id.menu_select_audio_lang).apply {
            setIcon(R.drawable.audio_lang)
            item.isVisible = true
        }
        optionsMenu = menuController

        dataBinder.toolbar.setOnMenuItemClickListener(menuController)

        // The HDMI controller doubles as the broadcast receiver for HDMI plug, screen on/off and
        // dream start/stop; a failed registration is logged and creation continues.
        val hdmiReceiver = hdmiController as HdmiReceiver
        try {
            ReceiverRegistrar.register(this, hdmiReceiver, IntentFilter().apply {
                addAction("android.intent.action.HDMI_PLUGGED")
                addAction("android.intent.action.SCREEN_ON")
                addAction("android.intent.action.SCREEN_OFF")
                addAction("android.intent.action.DREAMING_STARTED")
                addAction("android.intent.action.DREAMING_STOPPED")
            })
        } catch (e: Exception) {
            AppLog.tree.logError(e, "Cannot register receiver")
        }

    }

    public override fun onDestroy() {
        // Dismissing before super.onDestroy stops the dialog window from outliving the activity.
        gateDialog?.let { dialog ->
            dialog.dismiss()
            gateDialog = null
        }
        // Drops the tracked subscriptions while keeping the set usable
        if (!disposables.disposed) {
            var cleared = false
            var resources: ResourceSet? = null
            // The disposed flag is checked again under the lock, so only one caller takes the
            // resources; disposeAll then runs outside the lock.
            synchronized(disposables) {
                if (!disposables.disposed) {
                    resources = disposables.resources as ResourceSet?
                    disposables.resources = null
                    cleared = true
                }
            }
            if (cleared) {
                DisposableSet.disposeAll(resources)
            }
        }
        val player = currentPlayer()
        player?.onDestroy()
        // Each receiver is unregistered in its own try block, so one that was never registered
        // (unregisterReceiver throws for those) does not skip the others. Calling get() on the USB
        // lazy creates the manager if it does not exist yet.
        try {
            unregisterReceiver(usbDeviceManagerLazy.get() as BroadcastReceiver)
        } catch (e: Exception) {
            AppLog.tree.logError(e, "Cannot unregister USB receiver")
        }
        try {
            unregisterReceiver(configurationReceiver)
        } catch (e: Exception) {
            AppLog.tree.logError(e, "Cannot unregister configuration receiver")
        }
        val hdmiReceiver = hdmiController as HdmiReceiver
        try {
            unregisterReceiver(hdmiReceiver)
        } catch (e: Exception) {
            AppLog.tree.logError(e, "Cannot unregister receiver")
        }
        try {
            // Asks the backup service to schedule a backup of the app's data; failures are only
            // logged.
            BackupManager(applicationContext).dataChanged()
        } catch (e: Exception) {
            AppLog.tree.logException(e)
        }
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return super.onKeyUp(keyCode, event)
    }

    override fun onMenuOpened(featureId: Int, menu: Menu?): Boolean {
        return super.onMenuOpened(featureId, menu)
    }

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The reorder flag is added to the delivered intent; only an "init" action extra starts
        // InitIntentJob.
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        if ("init" == intent.getStringExtra("action")) {
            CoroutineBuilders.launch(ScopeUtils.lifecycleScope(this), null, InitIntentJob(this, null), 3)
        }
    }

    override fun onOptionsMenuClosed(menu: Menu) {
        // INVISIBLE keeps the toolbar's layout space while hiding it.
        dataBinder.toolbar.visibility = View.INVISIBLE
        super.onOptionsMenuClosed(menu)
    }

    override fun onPanelClosed(featureId: Int, menu: Menu) {
        super.onPanelClosed(featureId, menu)
    }

    public override fun onPause() {
        super.onPause()

        // With PiP enabled, pausing only tries to enter picture-in-picture and returns whatever
        // happens, so the remote server job, wasActivated and the finishing cleanup below stay
        // untouched on that pause.
        if (!isInPictureInPictureMode) {
            if ((settingsRepository.get() as SettingsRepositoryImpl).settings.pipEnabled) {
                try {
                    enterPictureInPictureMode()
                    return
                } catch (e: IllegalStateException) {
                    AppLog.tree.logWarning("PiP mode is not supported by this device")
                    return
                } catch (e: NullPointerException) {
                    return
                }
            }
            val remoteManager = remoteControlManagerLazy.get() as RemoteControlManager
            val serverJob = remoteManager.serverJob
            serverJob?.cancel(null)
            // Setting false rather than null keeps the next onResume from reloading the portal.
            wasActivated = false
            // Cleanup that must run once only happens when the activity is really finishing;
            // unbindService throws IllegalArgumentException if the UPnP service was never bound,
            // and that case is logged as a warning.
            if (isFinishing) {
                CoroutineBuilders.launch(ScopeUtils.lifecycleScope(this), null, FinishingJob(this, null), 3)
                try {
                    val upnpManager = upnpServiceProviderLazy.get() as UpnpServiceProvider
                    applicationContext.unbindService(upnpManager.serviceConnection)
                } catch (e: IllegalArgumentException) {
                    AppLog.tree.logWarningWithError(e, "Failed to stop service")
                }
            }
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        // Entering PiP hides the overlays and brings the player view forward unless it is already
        // fullscreen; leaving PiP restores whichever view the player reports as in front.
        if (isInPictureInPictureMode) {
            allowTouchFocus = false
            guiManager.hideOverlays(true)
            val player = currentPlayer()
            if (player != null) {
                player.setPipMode(true)
                if (!player.isFullScreen()) {
                    val playerView = uiManager.getPlayerView()
                    playerView?.bringToFront()
                }
            }
        } else {
            allowTouchFocus = true
            val player = currentPlayer()
            if (player != null) {
                player.setPipMode(false)
                if (player.isOnFront()) {
                    val playerView = uiManager.getPlayerView()
                    playerView?.bringToFront()
                } else {
                    val browserView = uiManager.getBrowserView()
                    browserView?.bringToFront()
                }
            }
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Android calls onPostCreate after onStart, so drawerToggle already exists here.
        drawerToggle.syncState()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is considered; an empty array, as on a cancelled request, counts
        // as denied.
        val granted = !grantResults.isEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        permissionSubject.onNext(PermissionResult(requestCode, granted))
    }

    public override fun onResume() {
        super.onResume()
        // Hardware volume keys adjust the music stream while this activity is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC

        // Resuming inside PiP skips the portal and profile handling, and wasActivated stays as it
        // was.
        if (isInPictureInPictureMode) {
            return
        }
        if (wasActivated == null) {
            val extras = intent.extras
            if (extras != null) {
                // getLong returns 0 when the extra is missing, so only a positive id is stored and
                // persisted through the query runner.
                val profileId = extras.getLong("profile-id")
                if (profileId > 0) {
                    val repository = settingsRepository.get() as SettingsRepositoryImpl
                    repository.settings.profileId = profileId
                    QueryRunner.execute(repository.dataSource.database, false, true, ProfileLambdas(profileId, 10))
                }
            }
            // Returning before wasActivated is set keeps it null, so each later resume shows the
            // gate again until activation passes.
            if (!activated) {
                showActivationGate()
                return
            }
            portalManager.loadPortal()
        }
        firstResume = false
        // Each non-PiP resume posts this runnable to the main thread after marking the first
        // resume done.
        MainThreadPoster.instance.post(ActivityRunnables(this, 22))
        wasActivated = true
    }

    override fun onStart() {
        super.onStart()
        val androidId = Settings.Secure.getString(applicationContext.contentResolver, "android_id")
        DeviceLists.knownDeviceIds.contains(androidId)

        if (!startupDone) {
            emitProgress(R.string.splash_screen_progress_configuring_audio)

            // Audio setup, overlay setup and portal start run on the IO dispatcher while the UI
            // work between them stays on the main thread.
            CoroutineBuilders.launch(ScopeUtils.lifecycleScope(this), Dispatchers.IO, AudioSetupJob(this, null), 2)

            emitProgress(R.string.splash_screen_progress_configuring_browser)
            (webViewManager as WebViewManagerImpl).scope = ScopeUtils.lifecycleScope(this)
            (webViewManager as WebViewManagerImpl).webViewParent = dataBinder.webViewLayout.webViewParent

            try {
                val cookieManager = CookieManager.getInstance()
                // Only session cookies are removed; if CookieManager throws, the error is handed
                // to CookieErrorJob instead of stopping startup.
                cookieManager.removeSessionCookies(CookieRemovalCallback())
            } catch (e: Exception) {
                CoroutineBuilders.launch(ScopeUtils.lifecycleScope(this), null, CookieErrorJob(this, e, null), 3)
            }

            emitProgress(R.string.splash_screen_progress_configuring_side_menu)
            dataBinder.drawerList.visibility = View.INVISIBLE
            dataBinder.drawerList.adapter = DrawerMenuAdapter(this, passwordUtils, config)
            dataBinder.drawerList.onItemClickListener = DrawerItemClickListener(this, 0)
            // A scrim colour of 0 makes the drawer overlay transparent.
            dataBinder.drawerLayout.setScrimColor(0)

            drawerToggle = MainDrawerToggle(this, dataBinder.drawerLayout, dataBinder.toolbar)
            dataBinder.drawerLayout.addDrawerListener(drawerToggle)
            // The first registered overlay is shown at startup; onCreate's require guarantees the
            // list has at least one entry.
            guiManager.showOverlay(guiManager.overlays.firstOrNull() ?: throw IllegalStateException("Overlay list is empty"), false)

            CoroutineBuilders.launch(ScopeUtils.lifecycleScope(this), Dispatchers.IO, OverlaySetupJob(this, null), 2)

            emitProgress(R.string.splash_screen_progress_starting_portal)
        }
        // Player events are delivered on the main thread. The observer is kept so onStop can
        // dispose it, and each start subscribes a new one.
        val playerEvents = (mediaPlayerHelper as MediaPlayerHelperImpl).playerEvents.observeOn(MainThreadScheduler.get())
        val observer = EventObserver(CallbackLambdas(27), DefaultCallbacks.errorHandler, DefaultCallbacks.emptyAction)
        playerEvents.subscribe(observer)
        playerEventsObserver = observer

        if (!startupDone) {
            // Launched after the player-event subscription above, so the observer is attached
            // before the portal starts.
            CoroutineBuilders.launch(ScopeUtils.lifecycleScope(this), Dispatchers.IO, PortalStartJob(this, null), 2)
        }

        // Set after both one-time blocks, so a second onStart skips them.
        startupDone = true
    }

    override fun onStop() {
        playerEventsObserver?.let {
            DisposableUtils.dispose(it)
        }
        // Player resources are released on stop only when the releaseOnStop setting is on;
        // otherwise playback state is kept across stops.
        if ((settingsRepository.get() as SettingsRepositoryImpl).settings.releaseOnStop) {
            CoroutineBuilders.launch(ScopeUtils.lifecycleScope(this), null, StopJob(this, null), 3)
        }
        super.onStop()
    }

    /**
     * A change in system bar visibility alters the space available, so every web view is laid out
     * again and the current player recomputes its parent view and surface size.
     */
    override fun onSystemUiVisibilityChange(visibility: Int) {
        val webViews = (webViewManager as WebViewManagerImpl).getAllWebViews()
        for (webView in webViews) {
            (webView as StbWebViewImpl).refreshLayout()
        }
        currentPlayer()?.let { player ->
            player.updateParentView()
            player.changeSurfaceSize()
        }
    }

    override fun openOptionsMenu() {
        val config = resources.configuration
        val screenLayout = config.screenLayout
        // Large screens are treated as large so the options menu can be shown
        if ((screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            // The screen-size bits are overwritten only for the duration of the super call and the
            // saved value is then restored; for example, an XLARGE layout is reported as LARGE
            // while the menu opens.
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE
            super.openOptionsMenu()
            config.screenLayout = screenLayout
        } else {
            super.openOptionsMenu()
        }
    }

    /**
     * An existing dialog is reused while it is showing; one that is no longer showing is dropped
     * and a new one is built.
     */
    fun showActivationGate() {
        val existing = gateDialog
        if (existing != null) {
            if (existing.isShowing) return
            gateDialog = null
        }

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Neither back nor an outside touch can dismiss it; it is closed only by
        // onActivationPassed or onDestroy.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        val webView = WebView(this)
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        WebViewSupport.setupWebView(dialog, webView)
        // The client receives the page's callbacks; the gate URL is loaded only after the dialog
        // is shown and prepared.
        webView.webViewClient = ActivationGateWebViewClient(this)
        dialog.setContentView(webView)
        gateDialog = dialog
        dialog.show()
        WebViewSupport.prepareDialog(dialog)
        webView.loadUrl(buildActivationGateUrl(this))
    }

    fun showDeviceIdPopup() {
        // Without a profile, both MAC and device id become "Unavailable"; with one, the panel id
        // is tried first.
        val profile = (config as AppConfigImpl).profile
        val macAddress: String?
        var deviceId: String? = null
        if (profile != null) {
            macAddress = profile.getMacAddress()
            deviceId = buildPanelDeviceId(macAddress)
        } else {
            macAddress = "Unavailable"
        }
        // Falls back to the profile's own device id when no panel id can be derived
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = profile?.getDeviceId()
            if (profile == null || TextUtils.isEmpty(deviceId)) {
                deviceId = "Unavailable"
            }
        }

        // The shown values pass through ActivationManager helpers given the locally derived MAC
        // and device id.
        val message = "MAC Address: ${ActivationManager.getMacOr(this@MainActivity, macAddress)}\nDevice ID: ${ActivationManager.getDeviceIdOr(this@MainActivity, deviceId)}\nExpiry Date: ${ActivationManager.getExpiryDate(this@MainActivity)}"

        AlertDialog.Builder(this)
            .setTitle("DEVICE ID")
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * Returns null when no engine is active, so callers use safe calls.
     */
    fun currentPlayer(): PlayerEngine? {
        return (mediaPlayerHelper as MediaPlayerHelperImpl).player
    }

    fun emitProgress(resId: Int) {
        progressSubject.onNext(getString(resId))
    }

    fun restartAfterActivation() {
        // Reads the static activated flag, so a failed activation reopens the gate instead of
        // restarting.
        if (!activated) {
            showActivationGate()
        } else {
            CoroutineBuilders.launch(ScopeUtils.lifecycleScope(this), null, RestartJob(this, null), 3)
        }
    }

    fun handleBackKey(player: VideoPlayer) {
        // Acts only when a profile exists and the player is fullscreen but not in front; the first
        // matching key setting wins in the order back, exit, OK.
        val deviceConfig = (config as AppConfigImpl).profile ?: return
        if (!player.isFullScreen()) {
            return
        } else if (!player.isOnFront()) {
            val sendsKey = deviceConfig.sendsKeyOnExit()
            if (sendsKey) {
                val remoteButton = when {
                    deviceConfig.usesBackKey() -> RemoteKey.BTN_BACK
                    deviceConfig.usesExitKey() -> RemoteKey.BTN_EXIT
                    deviceConfig.usesOkKey() -> RemoteKey.BTN_OK
                    else -> null
                }
                // The key is dropped silently when there is no active web view or input handler.
                remoteButton?.let { button ->
                    val webView = (webViewManager as WebViewManagerImpl).getActiveWebView()
                    val handler = if (webView != null) (webView as StbWebViewImpl).getInputHandler() else null
                    handler?.let { inputHandler ->
                        val keyHandler = inputHandler as KeyInputHandler
                        keyHandler.sendKey(button)
                    }
                }
            }
        }
    }

    fun hideGuiOverlay() {
        guiManager.hideOverlays(false)
        dataBinder.toolbar.dismissPopupMenus()
    }

    companion object {
        const val DEFAULT_VALUE = 0

        /**
         * Static and mutable, so it is shared by every instance and keeps its value across
         * recreate().
         */
        @JvmField
        var activated = false

        @JvmStatic
        fun buildActivationGateUrl(activity: MainActivity): String {
            return ActivationManager.getGateUrl(activity)
        }

        // Eight characters taken from the SHA-256 of the normalized MAC address
        @JvmStatic
        fun buildPanelDeviceId(mac: String?): String {
            // Example: "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF" before hashing; null, or input
            // with no hex digits, yields "".
            if (mac == null) return ""
            return try {
                val cleanMac = mac.replace("[^A-Fa-f0-9]".toRegex(), "").uppercase(Locale.US)
                if (TextUtils.isEmpty(cleanMac)) return ""
                val digest = MessageDigest.getInstance("SHA-256").digest(cleanMac.toByteArray(StandardCharsets.UTF_8))
                // The alphabet has 32 characters and 256 is a multiple of 32, so each byte maps
                // evenly; byte 0x00 gives 'A' and 0xFF gives 255 % 32 = 31, which is '9'.
                val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
                buildString(8) {
                    repeat(8) { index ->
                        append(chars[(digest[index].toInt() and 0xFF) % chars.length])
                    }
                }
            } catch (e: Exception) {
                ""
            }
        }

        @JvmStatic
        fun onActivationPassed(activity: MainActivity) {
            // Activation is checked again, so a callback without a valid activation changes
            // nothing.
            if (!ActivationManager.checkActivation(activity)) {
                return
            }
            activated = true
            activity.activationPassed = true
            activity.gateDialog?.dismiss()
            activity.gateDialog = null
            // recreate runs onCreate again, which re-reads the activation; the new instance starts
            // with wasActivated null, so its first resume loads the portal.
            activity.recreate()
        }

        // Loads the value in the background, then applies it on the main thread
        @JvmStatic
        suspend fun loadPortalContent(activity: MainActivity) {
            // The result is cast to String, so any other type from the job throws
            // ClassCastException before anything is applied.
            val content = CoroutineBuilders.withContext(
                Dispatchers.Default,
                LoadContentJob(activity, null)
            ) as String
            CoroutineBuilders.withContext(Dispatchers.Main, ApplyContentJob(activity, content, null))
        }

        @JvmStatic
        suspend fun syncSettings(activity: MainActivity) {
            // Switches to the main dispatcher, so callers may invoke it from any coroutine
            // context.
            CoroutineBuilders.withContext(Dispatchers.Main, SettingsSyncJob(activity, null))
        }
    }
}
