/*
 * Runs the background ANR and ANR-v2 plugin lifecycle on Android 11 and later; every hook except
 * sleep returns early on older versions. Start, wake, stop and most feature events post their work
 * to an ordered IO queue rather than doing it on the caller's thread. The shared isLastEnabled
 * flag holds the last enabled state seen: start sets it, onFeatureStateChange flips it and runs
 * enable or disable steps only when it changes, and wake and syncing read it. Enabling links the
 * running session, starts the snapshot captor, writes a baseline file, migrates and syncs, and
 * adds watchers on the shared cache directories; disabling undoes these steps.
 */
package com.instabug.bganr

import android.content.Context
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.annotation.WorkerThread

import com.instabug.anr.di.AnrServiceLocator
import com.instabug.commons.PluginDelegate
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.logging.logVerbose
import com.instabug.commons.logging.logWarning
import com.instabug.commons.logging.runOrReportError
import com.instabug.commons.models.Incident
import com.instabug.commons.snapshot.StateSnapshotCaptor
import com.instabug.commons.utils.isAtLeastRunningR
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.sessionV3.sync.allFilter
import com.instabug.library.sessionV3.sync.noneFilter
import com.instabug.library.settings.SettingsManager
import com.instabug.library.util.threading.PoolProvider
import com.instabug.library.visualusersteps.ReproRuntimeConfigurationsHandler

import java.io.File

class BackgroundAnrPluginDelegate : PluginDelegate {
    /**
     * Starts as true until the start task replaces it with the configured state; the queued tasks
     * in this class read and write it.
     */
    private var isLastEnabled: Boolean = true

    override fun init(context: Context) {
        if (!isAtLeastRunningR()) {
            logWarning("Instabug Background ANR is disabled because It's supported starting from Android 11.")
            return
        }

        // Watchers are added here, before the configuration is known; the start task removes them
        // again if neither flag is enabled.
        addMutualDirsWatcher()
    }

    override fun start(context: Context) {
        if (!isAtLeastRunningR()) return

        operateOnExec {
            isLastEnabled = isAnrV2OrBgAnrEnabled()

            logVerbose("ANRs-V2 -> Initial state = $isLastEnabled")

            if (!isLastEnabled) {
                removeMutualDirsWatcher()
            }

            // Applies the repro modes stored in settings at start; later changes arrive as
            // ReproState events.
            SettingsManager.getInstance()?.reproConfigurations?.let { handleReproStateConfigurations(it.modesMap) }

            if (!BackgroundAnrLocator.configurationsProvider.isAvailable) {
                logWarning(
                    "Background ANR wasn't enabled as the feature seems" +
                        " to be disabled for your Instabug company account." +
                        " Please contact support for more information.",
                )
            }

            // Migration at start depends only on the ANR-v2 flag, not on the background ANR flag.
            if (BackgroundAnrLocator.configurationsProvider.isAnrV2Enabled) {
                BackgroundAnrLocator.appCtx?.let { migrateAndSync(it) }
            }
        }
    }

    override fun wake() {
        if (!isAtLeastRunningR()) return
        logVerbose("ANRs-V2 -> Plugin is waking..")

        operateOnExec {
            // Because tasks are queued in order, a wake posted after start sees the value that the
            // start task wrote.
            if (isLastEnabled) {
                createSessionWeakLink()
                startSnapshotCaptorIfPossible()
                createCurrentSessionBaseLine()
                BackgroundAnrLocator.appCtx?.let { migrateAndSync(it) }
            }
        }
    }

    /**
     * Sleep has no work for this plugin.
     */
    override fun sleep() = Unit

    override fun stop() {
        if (!isAtLeastRunningR()) return

        operateOnExec {
            // Stops the captor and then gives cleansing consent for the shared directories, so
            // they can be cleaned.
            stopSnapshotCaptor()
            consentOnMutualDirsCleansing()
        }
    }

    override fun handleSDKCoreEvent(sdkCoreEvent: IBGSdkCoreEvent) {
        if (!isAtLeastRunningR()) return

        when (sdkCoreEvent) {
            is IBGSdkCoreEvent.FeaturesFetched -> {
                logVerbose("ANRs-V2 -> received features fetched")
                operateOnExec {
                    // The fetched response is applied first so that onFeatureStateChange reads the
                    // updated flags.
                    BackgroundAnrLocator.configurationsHandler.handleConfiguration(sdkCoreEvent.response)

                    onFeatureStateChange()
                }
            }
            is IBGSdkCoreEvent.Features -> {
                logVerbose("ANRs-V2 -> received features")
                operateOnExec { onFeatureStateChange() }
            }
            is IBGSdkCoreEvent.ReproState -> { handleReproStateConfigurations(sdkCoreEvent.modesMap) }
            is IBGSdkCoreEvent.NetworkActivated -> {
                logVerbose("ANRs-V2 -> received network activated")
                operateOnExec { startSyncingIfPossible() }
            }
        }
    }

    private fun isAnrV2OrBgAnrEnabled(): Boolean {
        return BackgroundAnrLocator.configurationsProvider.isEnabled || BackgroundAnrLocator.configurationsProvider.isAnrV2Enabled
    }

    private fun createCurrentSessionBaseLine() {
        val currentSessionDir = BackgroundAnrLocator.crashesCacheDir.currentSessionDirectory
        logVerbose("ANRs-V2 -> Current session id: ${currentSessionDir?.name}")
        currentSessionDir?.let { markCurrentSessionWithBaseline(it) }
    }

    private fun markCurrentSessionWithBaseline(currentSessionDir: File) {
        runCatching {
            logVerbose("ANRs-V2 -> Creating baseline file for session ${currentSessionDir.name}")
            BackgroundAnrCacheDir.createTraceBaselineFile(currentSessionDir)
        }.runOrReportError("ANRs-V2 -> Couldn't create baseline file for current session.")
    }

    /**
     * Queues the operation under the key bg-anr-op so lifecycle steps run off the caller's thread,
     * in the order they were posted.
     */
    private fun operateOnExec(operation: () -> Unit) {
        PoolProvider.postOrderedIOTask("bg-anr-op", operation)
    }

    @WorkerThread
    private fun startSnapshotCaptorIfPossible() {
        // Captor starts and stops are keyed by StateSnapshotCaptor.ID with the same first
        // argument, so stop matches start.
        BackgroundAnrLocator.captorsRegistry.start(3, StateSnapshotCaptor.Factory())
    }

    @WorkerThread
    private fun stopSnapshotCaptor() {
        BackgroundAnrLocator.captorsRegistry.stop(3, StateSnapshotCaptor.ID)
    }

    @RequiresApi(Build.VERSION_CODES.R)
    @WorkerThread
    fun onFeatureStateChange() {
        // Does nothing unless the combined state changed; for example, with isLastEnabled true and
        // either flag still on, it returns here.
        if (isAnrV2OrBgAnrEnabled() == isLastEnabled) return

        if (isAnrV2OrBgAnrEnabled()) {
            isLastEnabled = true
            logVerbose("ANRs-V2 -> enabled")
            createSessionWeakLink()
            startSnapshotCaptorIfPossible()
            createCurrentSessionBaseLine()
            BackgroundAnrLocator.appCtx?.let { migrateAndSync(it) }
            // Watchers are added last, after migration has already given cleansing consent.
            addMutualDirsWatcher()
        } else {
            isLastEnabled = false
            logVerbose("ANRs-V2 -> disabled")
            // The disable steps run in order: the running session's weak links are validated
            // without an incident, the captor stops, the background ANR cache directory is
            // deleted, and the watchers are removed.
            validateCurrentSessionWeakLink()
            stopSnapshotCaptor()
            BackgroundAnrLocator.backgroundAnrCacheDir.deleteFileDir()
            removeMutualDirsWatcher()

            if (!BackgroundAnrLocator.configurationsProvider.isAvailable) {
                logWarning(
                    "Background ANR wasn't enabled as the feature seems" +
                        " to be disabled for your Instabug company account." +
                        " Please contact support for more information.",
                )
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    @WorkerThread
    private fun migrateAndSync(ctx: Context): MigrationResult {
        // The migrator result carries the incidents, migrated sessions and migrated timestamps
        // that the steps below use.
        val result = BackgroundAnrLocator.migrator(ctx)
        logVerbose("ANRs-V2 -> migration result $result")
        consentOnMutualDirsCleansing()
        // Weak links are validated before data readiness is signalled and before early ANR
        // migration and syncing.
        validateWeakLinks(result)

        notifyDataReadiness(result)

        // The early ANR migrator receives the timestamps already migrated here.
        AnrServiceLocator.earlyAnrMigrator(ctx, result.migratedTimeStamps)
        startSyncingIfPossible()
        return result
    }

    @WorkerThread
    private fun createSessionWeakLink() {
        val runningSession = InstabugCore.getRunningSession()

        // One weak link is made per enabled type, so with both flags on the running session gets a
        // BG_ANR link and an ANR link; with no running session nothing is linked.
        runningSession?.takeIf {
            BackgroundAnrLocator.configurationsProvider.isEnabled
        }?.let {
            BackgroundAnrLocator.sessionLinker.weakLink(
                sessionId = it.id,
                type = Incident.Type.BG_ANR,
            )
        }

        runningSession?.takeIf {
            BackgroundAnrLocator.configurationsProvider.isAnrV2Enabled
        }?.let {
            BackgroundAnrLocator.sessionLinker.weakLink(
                sessionId = it.id,
                type = Incident.Type.ANR,
            )
        }
    }

    @WorkerThread
    private fun validateCurrentSessionWeakLink() {
        val session = InstabugCore.getRunningSession()

        if (session != null) {
            BackgroundAnrLocator.sessionLinker.validateWeakLink(session.id, null, Incident.Type.BG_ANR)
        }

        if (session != null) {
            BackgroundAnrLocator.sessionLinker.validateWeakLink(session.id, null, Incident.Type.ANR)
        }
    }

    @WorkerThread
    private fun validateWeakLinks(result: MigrationResult) {
        // Each migrated incident validates its session's link with its own uuid and type.
        result.incidents.forEach { anr ->
            BackgroundAnrLocator.sessionLinker.validateWeakLink(anr.sessionId, anr.metadata.uuid, anr.type)
        }

        // Sessions that were migrated but have no incident are validated with a null uuid for both
        // types; for example, with migrated sessions a, b and c and an incident only in a,
        // sessions b and c get null validations.
        val incidentsSessionIds = result.incidents.map { it.sessionId }.toSet()

        (result.migratedSessions - incidentsSessionIds).forEach { id ->
            BackgroundAnrLocator.sessionLinker.validateWeakLink(id, null, Incident.Type.BG_ANR)
            BackgroundAnrLocator.sessionLinker.validateWeakLink(id, null, Incident.Type.ANR)
        }
    }

    @WorkerThread
    private fun notifyDataReadiness(result: MigrationResult) {
        // Any migrated incident yields noneFilter; otherwise the when yields null, and the elvis
        // turns that into allFilter.
        val filter = when {
            result.incidents.isNotEmpty() -> noneFilter
            else -> null
        } ?: allFilter

        InstabugCore.notifyV3SessionDataReadiness(filter)
    }

    private fun startSyncingIfPossible() {
        // Syncing is skipped while disabled, including when it is triggered by NetworkActivated.
        if (!isLastEnabled) return

        BackgroundAnrLocator.syncJob.start()
    }

    private fun addMutualDirsWatcher() {
        BackgroundAnrLocator.crashesCacheDir.addWatcher(3)
        BackgroundAnrLocator.reproScreenshotsCacheDir.addWatcher(3)
        BackgroundAnrLocator.hubDataWatcher.addWatcher(3)
    }

    private fun removeMutualDirsWatcher() {
        BackgroundAnrLocator.crashesCacheDir.removeWatcher(3)
        BackgroundAnrLocator.reproScreenshotsCacheDir.removeWatcher(3)
        BackgroundAnrLocator.hubDataWatcher.removeWatcher(3)
    }

    private fun consentOnMutualDirsCleansing() {
        BackgroundAnrLocator.crashesCacheDir.consentOnCleansing(3)
        BackgroundAnrLocator.reproScreenshotsCacheDir.consentOnCleansing(3)
        BackgroundAnrLocator.hubDataWatcher.consentOnCleansing(3)
    }

    private fun handleReproStateConfigurations(configurationsMap: Map<Int, Int>) {
        (AnrServiceLocator.anrConfigurationHandler as ReproRuntimeConfigurationsHandler).handle(configurationsMap)
        CommonsLocator.reproProxy.evaluate(AnrServiceLocator.anrConfigurationProvider)
    }
}
