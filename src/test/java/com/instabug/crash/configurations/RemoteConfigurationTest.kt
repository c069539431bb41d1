/*
 * Tests how the crash features response turns into the flags read by each provider. flags() packs
 * twelve provider answers into a bit string in the order of its comment, and expect polls until
 * that string matches, because some delegates apply features asynchronously. The tests cover
 * turning flags on and off, how dependent flags combine, that malformed or null responses change
 * nothing stored, and how repro modes map to steps and screenshots.
 */
package com.instabug.crash.configurations

import com.instabug.PluginTest
import com.instabug.anr.di.AnrServiceLocator
import com.instabug.bganr.BackgroundAnrLocator
import com.instabug.commons.configurations.CommonCrashesConfigurationsHandler
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.diagnostics.di.DiagnosticsLocator
import com.instabug.commons.preferences.crashesPreferences
import com.instabug.crash.di.CrashesServiceLocator
import com.instabug.early_crash.di.EarlyCrashesServiceLocator
import com.instabug.fatalhangs.di.FatalHangsServiceLocator
import com.instabug.library.Instabug
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.terminations.di.ServiceLocator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RemoteConfigurationTest : PluginTest() {
    /**
     * Getters read the locators again each time instead of keeping an instance.
     */
    private val crash get() = CrashesServiceLocator.crashConfigurationProvider
    private val anr get() = AnrServiceLocator.anrConfigurationProvider
    private val early get() = EarlyCrashesServiceLocator.configurationsProvider
    private val fatalHangs get() = FatalHangsServiceLocator.getFatalHangsConfigurationProvider()
    private val prefs get() = crashesPreferences!!

    /** Crash, non-fatals, callback, immediate sync, ANR, ANR v2, BG ANR, early, hangs, terminations, diagnostics, rsa. */
    private fun flags() = listOf(
        crash.isCrashReportingEnabled(), crash.isNonFatalReportingEnabled(), crash.isCrashMetaDataCallbackEnabled,
        crash.isMetadataImmediateSyncAvailable, anr.isAnrEnabled, anr.isAnrV2Enabled,
        BackgroundAnrLocator.configurationsProvider.isEnabled, early.isEarlyCrashesEnabled(),
        fatalHangs.isFatalHangsEnabled, ServiceLocator.getTerminationsConfigurationProvider().isEnabled,
        DiagnosticsLocator.configProvider.isDiagnosticsEnabled(), CommonsLocator.getConfigurationsProvider().isReproScreenshotsAvailable
    ).joinToString("") { if (it) "1" else "0" }

    /** Waits for the delegates that apply features off the calling thread. */
    private fun expect(bits: String) {
        // runCatching swallows the timeout, so assertEquals can report the actual bit string when
        // it does not match.
        runCatching { eventually(5_000) { flags() == bits } }
        assertEquals(bits, flags())
    }

    @Test
    fun featuresTurnOnThenSomeOffAndProvidersCombine() {
        val plugin = startPlugin()
        plugin.features(
            """{"crashes":{"crash_reporting":true,"non_fatals":true,"metadata_callback":true,"metadata_immediate_sync":true,
            |"rsa":true,"anr":true,"anr_v2":true,"bg_anr":true,"fatal_hangs":true,"terminations":true,"diagnostics":true},
            |"an_crash_early_capture":true}""".trimMargin()
        )
        expect("111111111111")
        // Disabling the SDK alone makes BG ANR report disabled, even with its flag on.
        Instabug.setEnabled(false)
        assertFalse(BackgroundAnrLocator.configurationsProvider.isEnabled)
        Instabug.setEnabled(true)

        // ANR v2 and BG ANR need ANR; absent keys keep their values, but early capture's becomes false
        plugin.features("""{"crashes":{"anr":false,"metadata_callback":false,"bg_anr":true}}""")
        // Bit by bit: crash 1, non-fatals 1, callback 0, immediate sync 1, ANR 0, v2 0, BG ANR 0,
        // early 0, hangs 1, terminations 1, diagnostics 1, rsa 1.
        expect("110100001111")
        // The stored v2 value stays true; the provider only reports it off because ANR is off.
        assertTrue(prefs.getBoolean("anr_v2_availability", false))

        // everything but immediate sync and rsa needs crash reporting
        plugin.features("""{"crashes":{"crash_reporting":false,"anr":true},"an_crash_early_capture":true}""")
        // Waits for the asynchronously written ANR key and for early availability before comparing
        // flags.
        eventually { prefs.getBoolean("anr_availability", false) && early.isEarlyCrashesAvailable() }
        // Only immediate sync and rsa remain on, even though ANR and early capture are available.
        expect("000100000001")
    }

    @Test
    fun malformedOrNullResponseChangesNothing() {
        val plugin = startPlugin()
        plugin.features(
            """{"crashes":{"crash_reporting":false,"non_fatals":false,"metadata_callback":true,"metadata_immediate_sync":true,
            |"rsa":true,"anr":false,"anr_v2":true,"bg_anr":true,"fatal_hangs":true,"terminations":true,
            |"terminations_threshold":7,"diagnostics":false},"an_crash_early_capture":true}""".trimMargin()
        )
        // These keys are written off the calling thread, so the snapshot waits for all of them
        // first.
        val async = listOf("anr_v2_availability", "terminations_threshold", "bg_anr_availability")
        eventually { async.all(prefs::contains) && early.isEarlyCrashesAvailable() }
        val before = prefs.all
        IBGDiagnostics.nonFatals.clear()
        InstabugCore.reportedErrors.clear()

        // Truncated JSON, which every handler fails to parse.
        plugin.features("""{"crashes":{"anr":""")
        // seven handlers report the parse error, the BG ANR one to the core
        eventually { IBGDiagnostics.nonFatals.size >= 7 && InstabugCore.reportedErrors.size >= 1 }
        // Also gives each handler a null configuration directly, which must write nothing either.
        listOf(
            CrashesServiceLocator.getCrashConfigurationHandler(),
            CommonCrashesConfigurationsHandler(CommonsLocator.getConfigurationsProvider(), CrashesServiceLocator.nonFatalsReproConfigurationsHandler),
            AnrServiceLocator.anrConfigurationHandler, FatalHangsServiceLocator.getFatalHangsConfigurationHandler(),
            ServiceLocator.configurationHandler, BackgroundAnrLocator.configurationsHandler,
            EarlyCrashesServiceLocator.configurationsHandler, DiagnosticsLocator.getConfigHandler()
        ).forEach { it.handleConfiguration(null) }
        assertEquals(before, prefs.all)
        // Early availability set by the first response survives both the broken response and the
        // null one.
        assertTrue(early.isEarlyCrashesAvailable())
    }

    @Test
    fun reproModesGiveOffStepsOrStepsAndScreenshots() {
        // Clears features the core reports as disabled, so that the repro states depend only on
        // the modes sent.
        InstabugCore.disabledFeatures.clear()
        val plugin = startPlugin()
        CommonsLocator.getConfigurationsProvider().isReproScreenshotsAvailable = true
        fatalHangs.isFatalHangsAvailable = true
        val states = CommonsLocator.reproProxy.states
        val nonFatals = CrashesServiceLocator.nonFatalsConfigurationsProvider
        // crashes 4, non-fatals 5 or 6, ANR 6, fatal hangs 8
        for (mode in 0..2) {
            plugin.handleSDKCoreEvent(IBGSdkCoreEvent.ReproState(mapOf(4 to mode, 5 to mode, 6 to mode, 8 to mode)))
            // Mode 0 gives off, 1 gives steps only and 2 gives steps and screenshots; for example,
            // mode 1 gives true to false.
            val expected = (mode > 0) to (mode > 1)
            assertEquals(List(4) { expected }, listOf(states[4], states[6], states[8], nonFatals.isReproStepsEnabled() to nonFatals.isReproScreenshotsEnabled()))
        }
        // a Features event re-reads the state
        crash.setCrashReportingLocallyEnabled(false)
        plugin.handleSDKCoreEvent(IBGSdkCoreEvent.Features.Updated)
        assertEquals(List(3) { false to false }, listOf(states[4], states[6], states[8]))
    }
}
