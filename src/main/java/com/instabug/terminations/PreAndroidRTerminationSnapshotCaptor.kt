/*
 * Captures pre-Android-11 termination snapshots on the schedule its base class sets, and listens
 * to the incident detectors while it runs. Start registers it with the registry and shutdown
 * unregisters it. Each capture builds on the previous snapshot. A detection stops capturing and
 * then deletes the saved snapshot file.
 */
package com.instabug.terminations

import android.content.Context
import com.instabug.commons.IncidentDetectorsListener
import com.instabug.commons.IncidentDetectorsListenersRegistry
import com.instabug.commons.logging.logVerbose
import com.instabug.commons.snapshot.CaptorConfigurations
import com.instabug.terminations.cache.TerminationsCacheDir
import java.io.File

/**
 * Listens to the other detectors while it runs: a detected incident (e.g. a crash) ends the
 * process, so its last snapshot is dropped and capturing stops, lest the next launch take it for a
 * termination.
 */
internal class PreAndroidRTerminationSnapshotCaptor(
    private val configurations: CaptorConfigurations,
    private val detectorsListenersRegistry: IncidentDetectorsListenersRegistry
) : AbstractTerminationSnapshotCaptor<PreAndroidRTerminationSnapshot>(configurations), IncidentDetectorsListener {

    override fun onStart() {
        logVerbose("Starting termination snapshot captor")
        detectorsListenersRegistry.register(this)
    }

    override fun onShutdown() {
        logVerbose("Shutting down termination snapshot captor")
        detectorsListenersRegistry.unregister(this)
    }

    /**
     * The cast turns a snapshot of another kind, or none, into null.
     */
    override fun getSnapshot(ctx: Context, oldSnapshot: Any?): PreAndroidRTerminationSnapshot =
        PreAndroidRTerminationSnapshot.Factory(ctx, oldSnapshot as? PreAndroidRTerminationSnapshot)

    override fun onDetection(detection: String) {
        logVerbose("$detection detected, dropping termination snapshot")
        shutdown()
        // With no saving directory or no snapshot file there is nothing to delete, and the chain
        // does nothing.
        configurations.savingDirectory
            ?.let(TerminationsCacheDir::getTerminationSnapshotFile)
            ?.takeIf(File::exists)
            ?.delete()
    }
}
