/*
 * Base class for Robolectric tests of the crash plug-in. Before each test it starts a local
 * backend and points the SDK settings at it. It marks the SDK enabled and built, with a running
 * session and no started activities, and resets crash preferences and diagnostics. After each test
 * it sleeps and stops the loaded plug-in, then stops the backend. Tests start the plug-in, feed it
 * features responses and poll with eventually for work done on background threads.
 */
package com.instabug

import android.app.Application
import android.os.Looper
import backend.BackendStandIn
import com.instabug.commons.preferences.crashesPreferences
import com.instabug.crash.di.CrashesServiceLocator
import com.instabug.early_crash.di.EarlyCrashesServiceLocator
import com.instabug.library.Instabug
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.core.plugin.Plugin
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.model.v3Session.IBGInMemorySession
import com.instabug.library.settings.SettingsManager
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part for every test: a backend stand-in, the stand-in core set up with a running
 * session, and the plug-in loaded by name as the host loads it. The plug-in's singletons live as
 * long as the JVM, so the crash preferences are cleared before each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class PluginTest {
    protected lateinit var app: Application
    protected val backend = BackendStandIn()
    /**
     * Set by startPlugin; null means teardown has no plug-in to stop.
     */
    private var loaded: Plugin? = null

    @Before
    fun setUpHost() {
        app = RuntimeEnvironment.getApplication()
        backend.start()
        Instabug.setApplicationContext(app)
        Instabug.setEnabled(true)
        Instabug.setBuilt(true)
        SettingsManager.getInstance().apply {
            appToken = "app-token"
            baseUrl = backend.baseUrl
            reproConfigurations = null
        }
        InstabugCore.runningSession = IBGInMemorySession("session-1")
        InstabugCore.startedActivitiesCount = 0
        crashesPreferences?.edit()?.clear()?.commit()
        // Crash reporting is enabled locally, one of the conditions for the terminations feature
        // being enabled.
        CrashesServiceLocator.crashConfigurationProvider.setCrashReportingLocallyEnabled(true)
        EarlyCrashesServiceLocator.configurationsProvider.setEarlyCrashesAvailable(false)
        IBGDiagnostics.loggedEvents.clear()
        IBGDiagnostics.nonFatals.clear()
    }

    @After
    fun tearDownHost() {
        // Only a plug-in that was started is put to sleep and stopped.
        loaded?.run {
            sleep()
            stop()
        }
        backend.stop()
    }

    /**
     * Loads CrashPlugin by name and runs init and start, as the host does.
     */
    protected fun startPlugin(): Plugin {
        val plugin = Class.forName("com.instabug.crash.CrashPlugin").getConstructor().newInstance() as Plugin
        loaded = plugin
        plugin.init(app)
        plugin.start(app)
        return plugin
    }

    /**
     * Sends the JSON as a FeaturesFetched event, the path by which configuration reaches the
     * plug-in.
     */
    protected fun Plugin.features(json: String) = handleSDKCoreEvent(IBGSdkCoreEvent.FeaturesFetched(json))

    /**
     * Waits until [condition] holds, running the main looper meanwhile.
     */
    protected fun eventually(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition() && System.currentTimeMillis() < end) {
            // Idling the main looper lets posted main-thread work run between checks.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // The condition is checked once more, so a pass right at the deadline still counts.
        assertTrue("condition not met in $timeoutMillis ms", condition())
    }
}
