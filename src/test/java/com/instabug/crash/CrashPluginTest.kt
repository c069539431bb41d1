/*
 * Checks that starting the plugin installs its uncaught-exception handler and that one features
 * response reaches every configuration handler. Each handler shows this by writing its
 * availability key to crashes preferences, and early capture's availability turns false because
 * its key is absent.
 */
package com.instabug.crash

import com.instabug.PluginTest
import com.instabug.commons.preferences.crashesPreferences
import com.instabug.early_crash.di.EarlyCrashesServiceLocator
import org.junit.Assert.assertTrue
import org.junit.Test

class CrashPluginTest : PluginTest() {

    @Test
    fun lifecycleAndFeaturesReachEveryDelegate() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The default handler is cleared so that the check after start can only pass if the plugin
        // installed its own; the finally block puts the previous handler back.
        Thread.setDefaultUncaughtExceptionHandler(null)
        try {
            val plugin = startPlugin()
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() is InstabugUncaughtExceptionHandler)
            plugin.wake()
            val early = EarlyCrashesServiceLocator.configurationsProvider
            early.setEarlyCrashesAvailable(true)
            // every handler writes its key; early capture, absent here, is stored as false
            plugin.features(
                """{"crashes":{"non_fatals":false,"rsa":false,"anr":false,"fatal_hangs":false,
                |"terminations":false,"bg_anr":false,"diagnostics":false}}""".trimMargin()
            )
            val keys = listOf(
                "non_fatal_availability", "crashes_rsa_availability", "anr_availability",
                "crashes_fatal_hangs_availability", "terminations_availability", "bg_anr_availability",
                "is_crash_diagnostics_available"
            )
            // Some handlers write their keys on other threads, so the check polls until all seven
            // are present.
            eventually { keys.all(crashesPreferences!!::contains) && !early.isEarlyCrashesAvailable() }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }
}
