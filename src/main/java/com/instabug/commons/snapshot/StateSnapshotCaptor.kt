/*
 * Serializes the current State on each tick of the scheduler and period handed to AbstractCaptor,
 * replacing the previous snapshot in the current session folder. getStateSnapshot reads the
 * snapshot back from a given folder.
 */
package com.instabug.commons.snapshot

import android.content.Context
import com.instabug.commons.caching.SessionCacheDirectory
import com.instabug.commons.di.CommonsLocator
import com.instabug.library.Instabug
import com.instabug.library.model.State
import com.instabug.library.util.threading.PoolProvider
import java.io.File
import java.util.concurrent.ScheduledExecutorService

/**
 * Keeps the running session's latest State in its session folder, so an incident found at the
 * next launch can be reported with the state the app had.
 */
internal class StateSnapshotCaptor(
    scheduler: ScheduledExecutorService,
    private val ctxGetter: () -> Context?,
    private val cacheDir: SessionCacheDirectory
) : AbstractCaptor(scheduler) {

    override val id: Int = ID
    override val capturingPeriod: Long = 5L

    override fun capture() {
        // Skips the write when the capturing thread has been interrupted.
        if (Thread.currentThread().isInterrupted) return
        // Without a context or a current session folder there is nothing to capture, so the tick
        // is skipped.
        val ctx = ctxGetter() ?: return
        val sessionDir = cacheDir.currentSessionDirectory ?: return
        // The state is written to a side file and then renamed over the snapshot, so a write that
        // is cut short leaves the old snapshot in place rather than a partial one.
        val temp = File(sessionDir, "$SNAPSHOT_FILE_NAME-new")
        temp.writeSerializable(State.getState(ctx))
        temp.rename(SNAPSHOT_FILE_NAME)
    }

    override fun onStart() = Unit

    override fun onShutdown() = Unit

    object Factory {
        operator fun invoke(): Captor = StateSnapshotCaptor(
            PoolProvider.getInstance().scheduledExecutor,
            Instabug::getApplicationContext,
            CommonsLocator.getCrashesCacheDir()
        )
    }

    companion object {
        const val ID = 1
        private const val SNAPSHOT_FILE_NAME = "state_snapshot"

        fun getStateSnapshot(dir: File): State? =
            File(dir, SNAPSHOT_FILE_NAME).takeIf(File::exists)?.readSerializableAsAny() as? State
    }
}
