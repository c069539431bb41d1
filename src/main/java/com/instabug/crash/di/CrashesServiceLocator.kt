/*
 * Central place where the crash module obtains its plugin delegates, configuration providers,
 * handlers and uploader. Most shared objects are lazy singletons created on first access and
 * reused afterwards. That matters because NonFatalsReproConfigurationHandler writes its switches
 * into nonFatalsConfigurationsProvider, and readers see those values only because they receive
 * this same instance. The handler, detector-listener and repro-related getters return new objects
 * or delegate to CommonsLocator instead.
 */
package com.instabug.crash.di

import com.instabug.anr.AnrPluginDelegate
import com.instabug.bganr.BackgroundAnrPluginDelegate
import com.instabug.commons.IncidentDetectorsListener
import com.instabug.commons.PluginDelegate
import com.instabug.commons.configurations.ConfigurationsHandler
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.diagnostics.DiagnosticsPluginDelegate
import com.instabug.crash.CrashPluginDelegate
import com.instabug.crash.configurations.CrashConfigurationHandlerImpl
import com.instabug.crash.configurations.CrashConfigurationProvider
import com.instabug.crash.configurations.CrashConfigurationProviderImpl
import com.instabug.crash.configurations.NonFatalsConfigurationProvider
import com.instabug.crash.configurations.NonFatalsConfigurationProviderImpl
import com.instabug.crash.configurations.NonFatalsReproConfigurationHandler
import com.instabug.crash.network.CrashMetadataImmediateUploader
import com.instabug.crash.network.CrashMetadataImmediateUploaderImpl
import com.instabug.crash.network.CrashesService
import com.instabug.crash.nonFatals.ignorenonfatalsvalidation.IgnoreNonFatalValidator
import com.instabug.crash.nonFatals.ignorenonfatalsvalidation.ignoreNonFatalValidatorImp
import com.instabug.crash.settings.CrashSettings
import com.instabug.early_crash.EarlyCrashesPluginDelegate
import com.instabug.fatalhangs.FatalHangsPluginDelegate
import com.instabug.library.Instabug
import com.instabug.library.SpansCacheDirectory
import com.instabug.library.util.threading.PoolProvider
import com.instabug.library.visualusersteps.ReproConfigurationsProvider
import com.instabug.terminations.TerminationsPluginDelegate

/**
 * The service locator that is responsible for providing crashes components.
 */
internal object CrashesServiceLocator {

    /**
     * Built once on first access. The list fixes the order in which the seven delegates are listed
     * for callers that iterate over it.
     */
    @JvmStatic
    val pluginDelegates: List<PluginDelegate> by lazy {
        listOf(
            CrashPluginDelegate(),
            EarlyCrashesPluginDelegate(),
            AnrPluginDelegate(),
            FatalHangsPluginDelegate(),
            TerminationsPluginDelegate(),
            BackgroundAnrPluginDelegate(),
            DiagnosticsPluginDelegate()
        )
    }

    @JvmStatic
    val crashConfigurationProvider: CrashConfigurationProvider by lazy {
        CrashConfigurationProviderImpl()
    }

    /**
     * One shared instance, so flags set through the setters persist for every later reader in the
     * process.
     */
    @JvmStatic
    val nonFatalsConfigurationsProvider: NonFatalsConfigurationProvider by lazy {
        NonFatalsConfigurationProviderImpl()
    }

    val nonFatalsReproConfigurationsHandler: NonFatalsReproConfigurationHandler by lazy {
        NonFatalsReproConfigurationHandler()
    }

    /**
     * Assigned eagerly when the object initializes, not lazily like the providers above.
     */
    @JvmStatic
    val ignoreNonFatalValidator: IgnoreNonFatalValidator = ignoreNonFatalValidatorImp

    /**
     * Creates a new handler on every call, unlike the lazily cached providers.
     */
    @JvmStatic
    fun getCrashConfigurationHandler(): ConfigurationsHandler = CrashConfigurationHandlerImpl()

    @JvmStatic
    fun getCrashDetectorListener(): IncidentDetectorsListener = CommonsLocator.getDetectorsListenersRegistry()

    @JvmStatic
    fun getReproConfigurationsProvider(): ReproConfigurationsProvider =
        CommonsLocator.getConfigurationsProvider()

    /**
     * Provides the default instance of [SpansCacheDirectory]
     * @return [SpansCacheDirectory] instance.
     * */
    @JvmStatic
    fun getReproScreenshotsCacheDir() : SpansCacheDirectory = CommonsLocator.getReproScreenshotsCacheDir()

    /**
     * Returns null while no application context is available. Otherwise it builds a new uploader
     * on each call, on the networking single-thread executor obtained with the key "CRASH",
     * together with the CrashesService and CrashSettings instances.
     */
    @JvmStatic
    fun getImmediateCrashMetadataUploader(): CrashMetadataImmediateUploader? =
        Instabug.getApplicationContext()?.let { safeContext ->
            CrashMetadataImmediateUploaderImpl(
                PoolProvider.getNetworkingSingleThreadExecutorService("CRASH"),
                safeContext,
                CrashesService.getInstance(),
                CrashSettings.getInstance()
            )
        }
}
