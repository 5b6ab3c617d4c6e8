/*
 * Hand-wired dependency graph for the app. AppModule and ServiceModule build the objects, and
 * AppComponentImpl wraps each in a provider; those made with single build once and return the same
 * instance on every get(). It also holds per-screen injectors, which either set a field on their
 * target or do nothing. Injector looks up a target's injector by class name in App's registry and
 * runs it, so GlobalContext.current must be set before any screen injects. The rest are small
 * helpers for maps and argument checks.
 */
package unnamed

import com.telvovia.stb.emu.core.ui.impl.dialogs.web.HostNotFoundDialog
import com.telvovia.stbemu.App
import com.telvovia.stbemu.keymap.KeymapActivity
import com.telvovia.stbemu.keymap.NewKeymapActivity
import dagger.internal.DoubleCheck
import java.util.Collections
import javax.inject.Provider

typealias Inject = (Any) -> Unit

/** Makes the app's data singletons. */
class AppModule {
    fun database(app: App) = AppDatabase(app)
    fun settingsRepository(db: AppDatabase) = SettingsRepositoryImpl(db)
    fun profileRepository(db: AppDatabase) = ProfileRepository(db)
    fun config(settings: SettingsRepositoryImpl, profiles: ProfileRepository) = AppConfigImpl(settings, profiles)
    fun remoteControlDatasource(db: AppDatabase) = RemoteControlDatasource(db)
}

/** Makes the app's services. */
class ServiceModule {
    fun mediaPlayerHelper(settings: SettingsRepositoryImpl) = MediaPlayerHelperImpl(settings)
    fun webViewManager(config: AppConfigImpl, player: MediaPlayerHelperImpl) = WebViewManagerImpl(config, player)
    fun portalManager(config: AppConfigImpl, webViews: WebViewManagerImpl) = PortalManager(config, webViews)
}

/** Holds one of each singleton and the injectors of the registered screens. */
class AppComponentImpl(private val appModule: AppModule, private val serviceModule: ServiceModule, private val app: App) {
    /**
     * DoubleCheck builds the object on the first get() and returns that same instance afterwards,
     * including when several threads call get().
     */
    private fun <T> single(make: () -> T): Provider<T> = DoubleCheck.provider(dagger.internal.Provider { make() })
    /**
     * A placeholder provider whose get() always returns Unit.
     */
    private val none = Provider<Any> { Unit }
    private val skip: Inject = {}

    /**
     * Every data singleton below pulls its database through this provider, so all of them share
     * one AppDatabase.
     */
    val databaseProvider = single { appModule.database(app) }
    val settingsRepositoryProvider = single { appModule.settingsRepository(databaseProvider.get()) }
    val profileRepositoryProvider = single { appModule.profileRepository(databaseProvider.get()) }
    /**
     * Declared as AppConfig, so the consumers below cast it back to AppConfigImpl to reach the
     * profile.
     */
    val configProvider: Provider<AppConfig> = single { appModule.config(settingsRepositoryProvider.get(), profileRepositoryProvider.get()) }
    val remoteControlDatasourceProvider = single { appModule.remoteControlDatasource(databaseProvider.get()) }
    val mediaPlayerHelperProvider: Provider<MediaPlayerHelper> = single { serviceModule.mediaPlayerHelper(settingsRepositoryProvider.get()) }
    val webViewManagerProvider: Provider<WebViewManager> =
        single { serviceModule.webViewManager(configProvider.get() as AppConfigImpl, mediaPlayerHelperProvider.get() as MediaPlayerHelperImpl) }
    val portalManagerProvider = single { serviceModule.portalManager(configProvider.get() as AppConfigImpl, webViewManagerProvider.get() as WebViewManagerImpl) }
    val remoteControlManagerProvider = single { RemoteControlManager() }
    val upnpServiceProviderProvider = single { UpnpServiceProvider() }
    val passwordUtilsProvider = single { PasswordUtils() }
    /**
     * Not wrapped in single: each get() here and for GuiManager makes a new instance.
     */
    val uiManagerProvider = Provider { UiManager() }
    val guiManagerProvider = Provider { GuiManager() }
    /**
     * A new receiver on each get(), each built on the one shared media player helper.
     */
    val hdmiControllerProvider: Provider<HdmiController> = Provider { HdmiReceiver(mediaPlayerHelperProvider.get() as MediaPlayerHelperImpl) }
    val usbDeviceManagerProvider = Provider<Any> { ConfigurationReceiver() }
    val secondaryRepositoryProvider = none
    val optionalServiceProvider = none
    val deviceManagerProvider = none
    val secondaryServiceProvider = none
    val tertiaryServiceProvider = none
    val auxiliaryServiceProvider = none
    val mainComponentProvider = none
    val apiComponentProvider = none
    val viewModelFactoryProvider = none

    /**
     * Each injector casts its target, so passing an object of another class throws
     * ClassCastException.
     */
    val keymapActivityInjector: Inject = { (it as KeymapActivity).remoteControlDatasource = remoteControlDatasourceProvider.get() }
    val hostNotFoundDialogInjector: Inject = { (it as HostNotFoundDialog).profileRepository = profileRepositoryProvider.get() }
    /**
     * The skip injectors leave their targets untouched; they exist so that a lookup for that
     * screen finds an entry.
     */
    val updateRecommendationsServiceInjector = skip
    val appSettingsInjector = skip
    val saveRestoreSettingsActivityInjector = skip
    val restoreSettingsActivityInjector = skip
    val magPreferencesFragmentInjector = skip
    val editProfileActivityInjector = skip
    val commonSettingsFragmentInjector = skip
    val profilesFragmentInjector = skip
    val settingsPageInjector = skip
    val updateSettingsFragmentInjector = skip
    val playerSettingsFragmentInjector = skip
    val injectedScreenInjector = skip
    val newKeymapActivityInjector: Inject = { (it as NewKeymapActivity).remoteControlDatasource = remoteControlDatasourceProvider.get() }
    val firstStartDialogActivityInjector = skip
    val bootReceiverInjector = skip
    val createProfileWizardActivityInjector = skip
    val createProfileStep1FragmentInjector = skip
    val createProfileStep2FragmentInjector = skip
    val createProfileStep3FragmentInjector = skip
    val activityQuickMenuInjector = skip
}

class MapBuilder(size: Int) {
    private val map = LinkedHashMap<Class<*>, Any>(size)

    /**
     * A later put with the same class key replaces the earlier value; insertion order is kept.
     */
    fun put(key: Class<*>, value: Any) = apply { map[key] = value }

    /**
     * The unmodifiable map is a view over the builder's live map, so later puts through this
     * builder still show in it.
     */
    fun build(unmodifiable: Boolean): Map<Class<*>, Any> = if (unmodifiable) Collections.unmodifiableMap(map) else map
}

class FrozenMap : Map<Any?, Any?> by emptyMap()

object FrozenMaps {
    /**
     * Each call returns a new map that is always empty.
     */
    fun empty() = FrozenMap()
}

object CommonChecks {
    fun checkNonnegative(value: Int, name: String) = require(value >= 0) { "$name cannot be negative but was: $value" }

    /** A failed result arrives as its Throwable. */
    @JvmStatic
    fun throwOnFailure(result: Any?) {
        // Any other value, including null, passes without effect.
        if (result is Throwable) throw result
    }
}

interface HasInjector

class InjectorRegistry {
    /** Class name to injector. */
    @JvmField var factories: Map<*, *> = emptyMap<String, Inject>()
}

object Injector {
    /** Runs the injector that App's registry binds to the target's class name. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun inject(target: Any) {
        val name = target.javaClass.name
        // Either lookup can fail: a null serviceRegistry throws at !!, and a class name with no
        // entry throws IllegalArgumentException naming it.
        val injector = GlobalContext.current.app.serviceRegistry!!.factories[name] as Inject?
            ?: throw IllegalArgumentException("No injector factory bound for $name")
        injector(target)
    }
}

object ComponentHolder {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var component: AppComponentImpl
}

object AppComponentHolder {
    @JvmStatic
    val appComponent get() = ComponentHolder.component
}

class AppContext(val app: App, val component: AppComponentImpl)

object GlobalContext {
    /**
     * Must be assigned before Injector.inject runs, or that lookup throws.
     */
    lateinit var current: AppContext
}

class InjectedScreen : BaseActivity()

class SettingsPage : BaseFragment()
