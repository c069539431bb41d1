/*
 * Periodically saves a termination snapshot into a cache directory and rotates the previous one
 * out. capture() returns early on an interrupted thread, then passes the subclass's getSnapshot to
 * internalCapture. That method marks the current snapshot file as old, reads the old file back,
 * builds a new snapshot from the context and that old value, writes it, and finally deletes the
 * old file. Factory builds the configurations from ServiceLocator defaults and picks the post-R or
 * pre-R subclass by API level.
 */
package com.instabug.terminations

import android.content.Context
import com.instabug.commons.snapshot.AbstractCaptor
import com.instabug.commons.snapshot.Captor
import com.instabug.commons.snapshot.CaptorConfigurations
import com.instabug.commons.snapshot.readSerializableAsAny
import com.instabug.commons.snapshot.writeSerializable
import com.instabug.commons.utils.isAtLeastRunningR
import com.instabug.terminations.cache.TerminationsCacheDir
import com.instabug.terminations.di.ServiceLocator
import java.io.File
import java.util.concurrent.ScheduledExecutorService

/**
 * A snapshot captor for terminations processing
 * It supports snapshot capturing for pre-API level 30 and post-API level 30 as well
 *
 */
internal abstract class AbstractTerminationSnapshotCaptor<T : TerminationSnapshot>(
    private val configurations: CaptorConfigurations
) : AbstractCaptor(configurations.scheduler) {

    final override val id: Int = 2
    final override val capturingPeriod: Long = 2L
    final override fun capture() {
        // An interrupted thread skips the whole cycle, so the snapshot files are left untouched.
        if (Thread.currentThread().isInterrupted) return

        internalCapture(::getSnapshot)
    }

    /**
     * oldSnapshot is null when no old file existed; otherwise it is the untyped object read back
     * from that file.
     */
    abstract fun getSnapshot(ctx: Context, oldSnapshot: Any?): T

    protected fun internalCapture(snapshotGetter: (Context, Any?) -> T) {
        // Without a directory the method returns before touching any file, including the old-file
        // cleanup.
        val savingDirectory = configurations.savingDirectory
            ?: return

        // Mark current snapshot as old
        TerminationsCacheDir.getTerminationSnapshotFile(savingDirectory)
            .takeIf(File::exists)
            ?.let(TerminationsCacheDir::markSnapshotFileAsOld)

        // take a copy from the cached context,
        // in case it is cleared during capturing process
        val context = configurations.ctx
        // When the context is null, no new snapshot is written, but the marking above and the
        // old-file deletion below still run.
        if (context != null) {
            // create directory if not exist
            savingDirectory.takeIf(File::exists) ?: savingDirectory.mkdirs()

            // read old snapshot if exists
            val oldSnapshot = TerminationsCacheDir.getOldTerminationSnapshotFile(savingDirectory)
                ?.takeIf(File::exists)
                ?.readSerializableAsAny()

            // write the new snapshot
            val newSnapshot = snapshotGetter(context, oldSnapshot)
            // If this write throws, the deletion below is skipped, so the old file remains for the
            // next cycle.
            TerminationsCacheDir.getTerminationSnapshotFile(savingDirectory).writeSerializable(newSnapshot)
        }

        // delete old termination snapshot
        TerminationsCacheDir.getOldTerminationSnapshotFile(savingDirectory)
            ?.takeIf(File::exists)
            ?.delete()
    }

    object Factory {
        operator fun invoke(
            ctxGetter: () -> Context? = ServiceLocator::appCtx,
            savingDirectoryGetter: () -> File? = ServiceLocator.terminationsCacheDir::getFileDirectory,
            scheduler: ScheduledExecutorService = ServiceLocator.coreScheduler
        ): Captor = CaptorConfigurations(
            ctxGetter = ctxGetter,
            savingDirectoryGetter = savingDirectoryGetter,
            scheduler = scheduler
        ).let {
            // API 30 and above get the post-R captor; lower levels also receive the detectors
            // listeners registry.
            when {
                isAtLeastRunningR() -> PostAndroidRTerminationSnapshotCaptor(it)
                else -> PreAndroidRTerminationSnapshotCaptor(
                    it,
                    ServiceLocator.detectorsListenersRegistry
                )
            }
        }
    }
}
