/*
 * Decides for each old session whether it ended in a termination and at what time. From Android 11
 * the finder looks for an OS exit record inside the session's time window. Below Android 11 a
 * validator checks the session's own snapshot against the next foreground time. Both finders read
 * the snapshot from the session's terminations folder and return null when the evidence is
 * missing.
 */
package com.instabug.terminations

import android.os.Build
import androidx.annotation.RequiresApi
import com.instabug.commons.OSExitInfo
import com.instabug.commons.isOfVisibleImportance
import com.instabug.commons.isUserTermination
import com.instabug.terminations.cache.TerminationsCacheDir
import java.io.File

/**
 * Tells when an old session ended in a termination, or null when it didn't.
 */
internal fun interface TerminationTimeFinder {
    /**
     * [nextStartTime] is the start time of the session after this one, null for the newest.
     */
    fun find(sessionDir: File, startTime: Long, nextStartTime: Long?): Long?
}

/**
 * The OS's exit record decides: the session's last record must be a termination by the user of an
 * app that was visible, and the session's last snapshot must show it in the foreground.
 */
@RequiresApi(Build.VERSION_CODES.R)
internal class PostAndroidRTerminationTimeFinder(private val exitInfos: List<OSExitInfo>) : TerminationTimeFinder {

    override fun find(sessionDir: File, startTime: Long, nextStartTime: Long?): Long? {
        // The newest session has no successor, so its window stays open.
        val upperLine = nextStartTime ?: Long.MAX_VALUE
        // Both bounds are exclusive: with start 1000 and next start 5000, a record at 3000 matches
        // but one at 5000 doesn't. Of several matches, the last in list order wins.
        val info = exitInfos.lastOrNull { it.timestamp > startTime && it.timestamp < upperLine }
            ?: return null
        if (!info.isUserTermination() || !info.isOfVisibleImportance()) return null
        val snapshot = TerminationsCacheDir.readSnapshot(TerminationsCacheDir.getTerminationsDir(sessionDir))
            as? PostAndroidRTerminationSnapshot
        // A missing snapshot, one of another kind, or an empty timeline yields null.
        return info.timestamp.takeIf { snapshot?.foregroundTimeline?.lastOrNull() == true }
    }
}

/**
 * With no exit records, a session whose last snapshot shows the app in the foreground ended in a
 * termination when the validator accepts the snapshot's time against the next foreground time:
 * the next session's start, or [now] for the newest session.
 */
internal class PreAndroidRTerminationTimeFinder(
    private val validator: TerminationsValidator,
    private val now: Long
) : TerminationTimeFinder {

    override fun find(sessionDir: File, startTime: Long, nextStartTime: Long?): Long? {
        val snapshot = TerminationsCacheDir.readSnapshot(TerminationsCacheDir.getTerminationsDir(sessionDir))
            as? PreAndroidRTerminationSnapshot ?: return null
        // A background snapshot short-circuits, so the validator is only asked about foreground
        // ones.
        return snapshot.timestamp.takeIf { snapshot.isInForeground && validator(nextStartTime ?: now, it) }
    }
}
