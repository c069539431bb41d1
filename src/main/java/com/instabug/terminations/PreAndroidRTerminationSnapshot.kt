/*
 * Builds a snapshot for devices below Android 11. The factory stamps the current time and whether
 * the process is in the foreground. It also carries the session composite id over from the
 * previous snapshot through TerminationSnapshot.getCompositeSessionId.
 */
package com.instabug.terminations

import android.content.Context
import com.instabug.commons.utils.isProcessInForeground
import com.instabug.library.util.TimeUtils

/**
 * Below Android 11 the OS keeps no exit records, so the snapshot carries its own time to be
 * compared with the next session's start.
 */
internal data class PreAndroidRTerminationSnapshot(
    val timestamp: Long,
    val isInForeground: Boolean,
    override val sessionCompositeId: String?
) : TerminationSnapshot {

    object Factory {
        operator fun invoke(
            ctx: Context,
            oldSnapshot: PreAndroidRTerminationSnapshot?
        ): PreAndroidRTerminationSnapshot = PreAndroidRTerminationSnapshot(
            TimeUtils.currentTimeMillis(),
            ctx.isProcessInForeground(),
            TerminationSnapshot.getCompositeSessionId(oldSnapshot)
        )
    }
}
