/*
 * Resolves the collaborators the background ANR feature needs, mostly by delegating to the
 * commons, crashes, ANR and core locators on every read. Only the background ANR cache directory,
 * the configurations provider and the configurations handler are built lazily once and then
 * reused. The handler and every migrator share that one provider instance. Members marked for
 * Android R must only be read on API 30 or later.
 */
package com.instabug.bganr

import android.content.Context
import android.os.Build

import androidx.annotation.RequiresApi

import com.instabug.anr.configuration.AnrConfigurationProvider
import com.instabug.anr.di.AnrServiceLocator
import com.instabug.anr.network.InstabugAnrUploaderJob
import com.instabug.commons.DefaultOSExitInfoExtractor
import com.instabug.commons.OSExitInfoExtractor
import com.instabug.commons.caching.FileCacheDirectory
import com.instabug.commons.caching.SessionCacheDirectory
import com.instabug.commons.configurations.ConfigurationsHandler
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.session.SessionLinker
import com.instabug.commons.snapshot.CaptorsRegistry
import com.instabug.crash.configurations.CrashConfigurationProvider
import com.instabug.crash.di.CrashesServiceLocator
import com.instabug.library.Instabug
import com.instabug.library.InstabugNetworkJob
import com.instabug.library.WatchableSpansCacheDirectory
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.logscollection.DataWatcher

/**
 * Service locator that resolves collaborators from other modules for the BackgroundANR feature.
 */
internal object BackgroundAnrLocator {

    val crashesCacheDir: SessionCacheDirectory
        get() = CommonsLocator.getCrashesCacheDir()

    /**
     * Built on first access from the crashes directory resolved at that moment, then cached; later
     * changes to the crashes directory are not reflected here.
     */
    val backgroundAnrCacheDir: FileCacheDirectory by lazy {
        BackgroundAnrCacheDir(crashesCacheDir)
    }

    val captorsRegistry: CaptorsRegistry
        get() = CommonsLocator.getCaptorsRegistry()

    val crashConfigurationsProvider: CrashConfigurationProvider
        get() = CrashesServiceLocator.crashConfigurationProvider

    val anrConfigurationsProvider: AnrConfigurationProvider
        get() = AnrServiceLocator.anrConfigurationProvider

    /**
     * Merges crash and ANR settings into one provider, created once so the handler and migrator
     * read the same instance.
     */
    val configurationsProvider: IBackgroundAnrConfigurationsProvider by lazy {
        BackgroundAnrConfigurationsProvider(
            crashConfigurationsProvider,
            anrConfigurationsProvider
        )
    }

    val configurationsHandler: ConfigurationsHandler by lazy {
        BackgroundAnrConfigurationsHandler(configurationsProvider)
    }

    /**
     * Returns the shared ANR uploader job instance rather than creating a new job.
     */
    val syncJob: InstabugNetworkJob
        get() = InstabugAnrUploaderJob.getInstance()

    /**
     * Builds a new migrator on every read, with a fresh exit-info extractor each time, so callers
     * should keep the instance if they need it across steps.
     */
    @get:RequiresApi(Build.VERSION_CODES.R)
    val migrator: IBackgroundAnrMigrator
        get() = BackgroundAnrMigrator(crashesCacheDir, exitInfoExtractor, reproScreenshotsCacheDir, configurationsProvider)

    /**
     * Nullable, so callers must handle a missing application context.
     */
    val appCtx: Context?
        get() = Instabug.getApplicationContext()

    val sessionLinker: SessionLinker
        get() = CommonsLocator.getSessionLinker()

    @get:RequiresApi(Build.VERSION_CODES.R)
    val exitInfoExtractor: OSExitInfoExtractor
        get() = DefaultOSExitInfoExtractor()

    val reproScreenshotsCacheDir: WatchableSpansCacheDirectory
        get() = CoreServiceLocator.getReproScreenshotsCacheDir()

    val hubDataWatcher: DataWatcher
        get() = CoreServiceLocator.getHubDataWatcher()
}
