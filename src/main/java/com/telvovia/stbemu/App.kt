/*
 * Starts the application process. Once the base context is attached, a helper is installed, and
 * onCreate then turns on Crashlytics and Performance collection, plants a log tree and builds the
 * dependency graph. AppComponentImpl supplies one injector factory per screen, service and
 * receiver class. These factories are copied into an unmodifiable map keyed by class name and kept
 * in the InjectorRegistry held by serviceRegistry. The component is published to ComponentHolder
 * and GlobalContext only at the very end of onCreate. Debuggable builds stop right after
 * SecureWindows.install and get none of the rest.
 */
package com.telvovia.stbemu

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log

import com.telvovia.stb.emu.core.ui.impl.ActivityQuickMenu
import com.telvovia.stb.emu.core.ui.impl.dialogs.web.HostNotFoundDialog
import com.telvovia.stbemu.activities.AppSettings
import com.telvovia.stbemu.activities.EditProfileActivity
import com.telvovia.stbemu.activities.FirstStartDialogActivity
import com.telvovia.stbemu.activities.RestoreSettingsActivity
import com.telvovia.stbemu.activities.SaveRestoreSettingsActivity
import com.telvovia.stbemu.keymap.KeymapActivity
import com.telvovia.stbemu.keymap.NewKeymapActivity
import com.telvovia.stbemu.nexa.SecureWindows
import com.telvovia.stbemu.prefs.fragments.CommonSettingsFragment
import com.telvovia.stbemu.prefs.fragments.MagPreferencesFragment
import com.telvovia.stbemu.prefs.fragments.PlayerSettingsFragment
import com.telvovia.stbemu.prefs.fragments.ProfilesFragment
import com.telvovia.stbemu.prefs.fragments.UpdateSettingsFragment
import com.telvovia.stbemu.receiver.BootReceiver
import com.telvovia.stbemu.services.UpdateRecommendationsService
import com.telvovia.stbemu.wizards.CreateProfileStep1Fragment
import com.telvovia.stbemu.wizards.CreateProfileStep2Fragment
import com.telvovia.stbemu.wizards.CreateProfileStep3Fragment
import com.telvovia.stbemu.wizards.CreateProfileWizardActivity

import dagger.Lazy
import dagger.internal.DoubleCheck

import java.util.Collections

import unnamed.AppComponentImpl
import unnamed.AppContext
import unnamed.AppModule
import unnamed.BaseContextInstaller
import unnamed.CommonChecks
import unnamed.ComponentHolder
import unnamed.CrashReporter
import unnamed.FirebaseAppHandle
import unnamed.FrozenMap
import unnamed.FrozenMaps
import unnamed.GlobalContext
import unnamed.HasInjector
import unnamed.InjectedScreen
import unnamed.InjectorRegistry
import unnamed.LogForest
import unnamed.LogTree
import unnamed.MapBuilder
import unnamed.PerformanceMonitor
import unnamed.ServiceModule
import unnamed.SettingsPage
import unnamed.TaskSignal

/**
 * Serves as the injector host: serviceRegistry holds the per-class factories and mainComponent a
 * lazily built component, and both are set only at the end of a full onCreate.
 */
open class App : Application(), HasInjector {

    /**
     * Stays null in debuggable builds because onCreate returns before assigning it, so any reader
     * must handle null.
     */
    @JvmField
    var serviceRegistry: InjectorRegistry? = null

    @JvmField
    var mainComponent: Lazy<*>? = null

    companion object {
        @JvmField
        val defaultState: Int = 0
    }

    final override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs as soon as the base context exists, which is ahead of any onCreate work.
        BaseContextInstaller.install(this, false)
    }

    final override fun onCreate() {
        // Runs before the debuggable check, so this is the only onCreate step that also happens in
        // debuggable builds.
        SecureWindows.install(this)
        // Debuggable builds skip all initialisation
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // Returning here also skips super.onCreate and leaves serviceRegistry, mainComponent,
            // ComponentHolder and GlobalContext unset.
            return
        }
        super.onCreate()

        // Crashlytics: turn data collection on and persist the choice
        val firebaseApp = FirebaseAppHandle.getDefault()
        firebaseApp.ensureAlive()
        // A missing component ends startup with a NullPointerException, so the app never runs
        // without the crash reporter.
        val crashReporter = firebaseApp.components.get(CrashReporter::class.java) as CrashReporter?
            ?: throw NullPointerException("FirebaseCrashlytics component is not present.")
        // One flag drives both Crashlytics and Performance below; because it is true, the
        // Performance "Disabled" branch is never taken.
        val enabled = true
        val arbiter = crashReporter.core.collectionSettings
        // The arbiter lock guards the in-memory override and the stored preference together; the
        // inner taskLock makes the signal and its signalled flag change as a pair.
        synchronized(arbiter) {
            arbiter.enabledOverride = enabled
            val editor = arbiter.preferences.edit()
            editor.putBoolean("firebase_crashlytics_collection_enabled", true)
            editor.apply()
            synchronized(arbiter.taskLock) {
                // When collection is on, the pending signal is completed once. When it is off but
                // the signal was already completed, a fresh TaskSignal replaces it, so later
                // waiters get an uncompleted one.
                if (arbiter.isCollectionEnabled()) {
                    if (!arbiter.signalled) {
                        arbiter.collectionSignal.complete(null)
                        arbiter.signalled = true
                    }
                } else if (arbiter.signalled) {
                    arbiter.collectionSignal = TaskSignal()
                    arbiter.signalled = false
                }
            }
        }

        // Performance monitoring: enable collection
        val perfApp = FirebaseAppHandle.getDefault()
        perfApp.ensureAlive()
        val performance = perfApp.components.get(PerformanceMonitor::class.java) as PerformanceMonitor
        synchronized(performance) {
            // An IllegalStateException here only leaves the synchronized block; Performance stays
            // untouched and onCreate goes on to logging.
            try {
                FirebaseAppHandle.getDefault()
            } catch (e: IllegalStateException) {
                return@synchronized
            }
            if (performance.configResolver.isPermanentlyDisabled()) {
                if (PerformanceMonitor.logger.isLogging) {
                    Log.i("FirebasePerformance", "Firebase Performance is permanently disabled")
                }
            } else {
                val resolver = performance.configResolver
                if (!resolver.isPermanentlyDisabled()) {
                    // Stores the choice in the device cache; enabledOverride is then set in memory
                    // as well.
                    resolver.deviceCache.setValue("isEnabled", enabled)
                }
                performance.enabledOverride = enabled
                if (enabled) {
                    if (PerformanceMonitor.logger.isLogging) {
                        Log.i("FirebasePerformance", "Firebase Performance is Enabled")
                    }
                } else if (false == performance.enabledOverride) {
                    if (PerformanceMonitor.logger.isLogging) {
                        Log.i("FirebasePerformance", "Firebase Performance is Disabled")
                    }
                }
            }
        }

        // Logging: plant the default tree
        val root = LogForest.root
        val tree = LogTree(0)
        if (tree === root) {
            throw IllegalArgumentException("Cannot plant Timber into itself.")
        }
        val trees = LogForest.trees
        synchronized(trees) {
            trees.add(tree)
            // The array snapshot is rebuilt under the same lock, so after each add it matches the
            // list exactly.
            LogForest.treeArray = trees.toTypedArray()
        }

        val component = AppComponentImpl(AppModule(), ServiceModule(), this)
        // 22 equals the number of put calls that follow; the builder is sized for them and the
        // check rejects a negative size.
        CommonChecks.checkNonnegative(22, "expectedSize")
        val builder = MapBuilder(22)
        builder.put(UpdateRecommendationsService::class.java, component.updateRecommendationsServiceInjector)
        builder.put(AppSettings::class.java, component.appSettingsInjector)
        builder.put(SaveRestoreSettingsActivity::class.java, component.saveRestoreSettingsActivityInjector)
        builder.put(RestoreSettingsActivity::class.java, component.restoreSettingsActivityInjector)
        builder.put(MagPreferencesFragment::class.java, component.magPreferencesFragmentInjector)
        builder.put(EditProfileActivity::class.java, component.editProfileActivityInjector)
        builder.put(CommonSettingsFragment::class.java, component.commonSettingsFragmentInjector)
        builder.put(ProfilesFragment::class.java, component.profilesFragmentInjector)
        builder.put(SettingsPage::class.java, component.settingsPageInjector)
        builder.put(UpdateSettingsFragment::class.java, component.updateSettingsFragmentInjector)
        builder.put(PlayerSettingsFragment::class.java, component.playerSettingsFragmentInjector)
        builder.put(InjectedScreen::class.java, component.injectedScreenInjector)
        builder.put(NewKeymapActivity::class.java, component.newKeymapActivityInjector)
        builder.put(FirstStartDialogActivity::class.java, component.firstStartDialogActivityInjector)
        builder.put(BootReceiver::class.java, component.bootReceiverInjector)
        builder.put(KeymapActivity::class.java, component.keymapActivityInjector)
        builder.put(CreateProfileWizardActivity::class.java, component.createProfileWizardActivityInjector)
        builder.put(CreateProfileStep1Fragment::class.java, component.createProfileStep1FragmentInjector)
        builder.put(CreateProfileStep2Fragment::class.java, component.createProfileStep2FragmentInjector)
        builder.put(CreateProfileStep3Fragment::class.java, component.createProfileStep3FragmentInjector)
        builder.put(HostNotFoundDialog::class.java, component.hostNotFoundDialogInjector)
        builder.put(ActivityQuickMenu::class.java, component.activityQuickMenuInjector)
        // Maps each screen, service or receiver class to the injector factory taken from the
        // component.
        val injectorFactories = builder.build(true)

        // The merged map uses key.name, so lookups go by the class-name string rather than by the
        // Class object.
        var factories: Map<*, *> = FrozenMaps.empty()
        val registry = InjectorRegistry()
        if (!injectorFactories.isEmpty()) {
            val size = injectorFactories.size
            val current = factories as FrozenMap
            // Example: with an empty current map and 22 factories, total is 22 and the capacity is
            // (22 / 0.75 + 1).toInt() = 30. Totals below 3 get total + 1, and very large totals
            // get Int.MAX_VALUE.
            val total = current.size + size
            // Capacity large enough to hold all entries without rehashing
            val merged = LinkedHashMap<Any?, Any?>(
                if (total < 3) total + 1
                else if (total < 1073741824) (total / 0.75f + 1.0f).toInt()
                else Int.MAX_VALUE
            )
            // Existing entries are copied first, so a new factory with the same name overwrites
            // the old one.
            merged.putAll(current)
            for ((key, value) in injectorFactories.entries) {
                merged[key.name] = value
            }
            // The map is wrapped read-only, so holders of the registry cannot change the mapping
            // afterwards.
            factories = Collections.unmodifiableMap(merged)
        }
        registry.factories = factories
        this.serviceRegistry = registry

        // DoubleCheck.lazy builds the provider's value at most once, on first get; only this
        // result is stored, and the next two lazies are not kept.
        this.mainComponent = DoubleCheck.lazy(component.mainComponentProvider)
        DoubleCheck.lazy(component.apiComponentProvider)
        DoubleCheck.lazy(component.viewModelFactoryProvider)
        // These globals are set last, after the registry and lazies exist, so readers of either
        // one see a fully built component.
        ComponentHolder.component = component
        GlobalContext.current = AppContext(this, component)
    }

    final override fun onLowMemory() {
        super.onLowMemory()
        // This also runs in debuggable builds, where onCreate returned before planting a tree.
        LogForest.root.log("System is running low on memory")
    }
}
