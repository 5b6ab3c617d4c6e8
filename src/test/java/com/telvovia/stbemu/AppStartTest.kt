/*
 * Checks app startup under Robolectric: the crash and performance collection flags and their logs,
 * one shared component published to both holders and the global context, and injector binding by
 * class name. Each test reads state that the application's own start produced before the test body
 * runs.
 */
package com.telvovia.stbemu

import com.telvovia.stbemu.keymap.KeymapActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import unnamed.AppComponentHolder
import unnamed.ComponentHolder
import unnamed.CrashReporter
import unnamed.FirebaseAppHandle
import unnamed.GlobalContext
import unnamed.Injector
import unnamed.PerformanceMonitor

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val performance get() = FirebaseAppHandle.getDefault().components[PerformanceMonitor::class.java] as PerformanceMonitor

    /**
     * True if any captured log message equals the text exactly.
     */
    private fun logged(message: String) = ShadowLog.getLogs().any { it.msg == message }

    @Test
    fun startTurnsCollectionOnOncePlantsLoggingAndPublishesOneComponent() {
        val crash = (FirebaseAppHandle.getDefault().components[CrashReporter::class.java] as CrashReporter).core.collectionSettings
        assertTrue(crash.preferences.getBoolean("firebase_crashlytics_collection_enabled", false))
        assertEquals(true, crash.enabledOverride)
        // The collection signal must be marked and complete after start.
        assertTrue(crash.signalled && crash.collectionSignal.isComplete)
        assertTrue(performance.configResolver.deviceCache.preferences.getBoolean("isEnabled", false))
        assertEquals(true, performance.enabledOverride)
        assertTrue(logged("Firebase Performance is Enabled"))

        app.onCreate() // a second start must not complete the signal again (it would throw)
        app.onLowMemory()
        assertTrue(logged("System is running low on memory"))
        // Both holders and the global context must share one component instance.
        assertSame(ComponentHolder.component, AppComponentHolder.appComponent)
        assertSame(ComponentHolder.component, GlobalContext.current.component)
    }

    @Test
    fun permanentlyDisabledPerformanceOnlyLogs() {
        val prefs = performance.configResolver.deviceCache.preferences
        // commit writes synchronously, so the flag is in place before onCreate runs again.
        prefs.edit().clear().putBoolean("firebase_performance_collection_deactivated", true).commit()
        performance.enabledOverride = null
        app.onCreate()
        // A permanent deactivation must leave isEnabled unwritten and the override unset.
        assertFalse(prefs.contains("isEnabled"))
        assertNull(performance.enabledOverride)
        assertTrue(logged("Firebase Performance is permanently disabled"))
    }

    @Test
    fun injectorsAreBoundByClassName() {
        val factories = app.serviceRegistry!!.factories
        // The number of registered factories; adding or removing one breaks this check.
        assertEquals(22, factories.size)
        val keymap = KeymapActivity()
        Injector.inject(keymap)
        assertNotNull(keymap.remoteControlDatasource)
        val unbound = assertThrows(IllegalArgumentException::class.java) { Injector.inject(this) }
        // The error message must name the unbound class.
        assertTrue(unbound.message!!.contains(AppStartTest::class.java.name))
    }
}
