/*
 * Wires the terminations module's collaborators. Getters build fresh objects or read shared ones
 * on each access, while lazy fields create one instance on first use. The configuration provider
 * is a single lazy instance shared by the handler, the public getter and the pre-Android-11
 * validator. The migrator's finder factory picks a finder by OS version and reads exit records
 * from Android 11 on.
 */
package com.instabug.terminations.di

import android.content.Context
import com.instabug.commons.DefaultOSExitInfoExtractor
import com.instabug.commons.IncidentDetectorsListenersRegistry
import com.instabug.commons.configurations.ConfigurationsHandler
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.utils.isAtLeastRunningR
import com.instabug.library.Instabug
import com.instabug.library.networkv2.NetworkManager
import com.instabug.library.util.TimeUtils
import com.instabug.library.util.threading.PoolProvider
import com.instabug.terminations.Constants
import com.instabug.terminations.DefaultTerminationsValidator
import com.instabug.terminations.PostAndroidRTerminationTimeFinder
import com.instabug.terminations.PreAndroidRTerminationTimeFinder
import com.instabug.terminations.TerminationsMigrator
import com.instabug.terminations.cache.TerminationsCacheDir
import com.instabug.terminations.configuration.TerminationsConfigurationHandler
import com.instabug.terminations.configuration.TerminationsConfigurationProvider
import com.instabug.terminations.configuration.TerminationsConfigurationProviderImpl
import com.instabug.terminations.network.TerminationsSyncer
import java.util.concurrent.Callable
import java.util.concurrent.ScheduledExecutorService

internal object ServiceLocator {

    /**
     * The ordered queue every terminations operation runs on.
     */
    const val EXECUTION_QUEUE = "terminations-op"

    val appCtx: Context?
        get() = Instabug.getApplicationContext()

    /**
     * Created once, over the crashes cache directory as it stands on first use.
     */
    val terminationsCacheDir: TerminationsCacheDir by lazy { TerminationsCacheDir(CommonsLocator.getCrashesCacheDir()) }

    val coreScheduler: ScheduledExecutorService
        get() = PoolProvider.getInstance().scheduledExecutor

    val detectorsListenersRegistry: IncidentDetectorsListenersRegistry
        get() = CommonsLocator.getDetectorsListenersRegistry()

    /**
     * Runs on the same queue the delegate posts its operations to.
     */
    val executor: OrderedExecution by lazy { OrderedExecution(EXECUTION_QUEUE) }

    val logsCollector: LogsCollector
        get() = LogsCollector

    private val configurationProvider: TerminationsConfigurationProvider by lazy { TerminationsConfigurationProviderImpl() }

    val configurationHandler: ConfigurationsHandler by lazy { TerminationsConfigurationHandler(configurationProvider) }

    /**
     * A new migrator is built on each access; the finder itself is built only when the migrator
     * runs.
     */
    val migrator: TerminationsMigrator
        get() = TerminationsMigrator(CommonsLocator.getCrashesCacheDir()) { ctx ->
            if (isAtLeastRunningR()) {
                // Exit records are read once per migration and shared by every session checked.
                PostAndroidRTerminationTimeFinder(
                    DefaultOSExitInfoExtractor().extract(ctx, Constants.Preferences.exitInfoBaselineSpecs).infoList
                )
            } else {
                // The current time is taken when the finder is built, so every newest-session
                // check in one migration uses the same time.
                PreAndroidRTerminationTimeFinder(
                    DefaultTerminationsValidator.Factory(configurationProvider),
                    TimeUtils.currentTimeMillis()
                )
            }
        }

    /**
     * A new syncer and network manager are built each time.
     */
    val syncer: TerminationsSyncer
        get() = TerminationsSyncer(NetworkManager())

    fun getTerminationsConfigurationProvider(): TerminationsConfigurationProvider = configurationProvider
}

/**
 * Runs work on an ordered queue and waits for it, so it keeps its place among the queue's
 * operations.
 */
internal class OrderedExecution(private val key: String) {
    /**
     * Blocks the caller until the block has run; an exception from the block comes back wrapped by
     * get().
     */
    fun <T> executeAndGet(block: () -> T): T =
        PoolProvider.getInstance().orderedExecutor.submit(key, Callable { block() }).get()
}

/**
 * The stand-in host keeps no logs, so there are never any left to collect.
 */
internal object LogsCollector {
    fun getProgress(): Float = 1f
}
