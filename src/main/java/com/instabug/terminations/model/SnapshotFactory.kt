/*
 * Creates the running session's next snapshot for the OS version, passing the snapshot stored in
 * its terminations folder as the previous one.
 */
package com.instabug.terminations.model

import android.content.Context
import com.instabug.commons.utils.isAtLeastRunningR
import com.instabug.terminations.PostAndroidRTerminationSnapshot
import com.instabug.terminations.PreAndroidRTerminationSnapshot
import com.instabug.terminations.TerminationSnapshot
import com.instabug.terminations.cache.TerminationsCacheDir
import com.instabug.terminations.di.ServiceLocator

/**
 * Builds the running session's next snapshot on top of the one its folder holds.
 */
internal object SnapshotFactory {
    fun create(ctx: Context): TerminationSnapshot {
        // Null when no session is running or no snapshot can be read; a snapshot of the other kind
        // also ends up null after the cast.
        val oldSnapshot = ServiceLocator.terminationsCacheDir.getFileDirectory()?.let(TerminationsCacheDir::readSnapshot)
        return if (isAtLeastRunningR()) {
            PostAndroidRTerminationSnapshot.Factory(ctx, oldSnapshot as? PostAndroidRTerminationSnapshot)
        } else {
            PreAndroidRTerminationSnapshot.Factory(ctx, oldSnapshot as? PreAndroidRTerminationSnapshot)
        }
    }
}
