/*
 * Records whether the process was in the foreground at each capture, as an immutable snapshot for
 * Android R and above. The Factory reads the current foreground state from the context, appends it
 * to the previous snapshot's timeline and carries over the composite session id from
 * TerminationSnapshot.getCompositeSessionId. Each snapshot is built from the one before it, so
 * captures must be chained in order.
 */
package com.instabug.terminations

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import com.instabug.commons.utils.isProcessInForeground

@RequiresApi(Build.VERSION_CODES.R)
data class PostAndroidRTerminationSnapshot(
    val foregroundTimeline: List<Boolean>,
    override val sessionCompositeId: String?
) : TerminationSnapshot {

    object Factory {

        operator fun invoke(
            ctx: Context,
            oldSnapshot: PostAndroidRTerminationSnapshot?
        ): PostAndroidRTerminationSnapshot {
            val timeline = getUpdatedTimeline(ctx.isProcessInForeground(), oldSnapshot)
            val compositeSessionId =
                TerminationSnapshot.getCompositeSessionId(oldSnapshot)

            return PostAndroidRTerminationSnapshot(timeline, compositeSessionId)
        }

        // Appends the new state, keeping only the latest 10 entries.
        private fun getUpdatedTimeline(
            newState: Boolean,
            oldSnapshot: PostAndroidRTerminationSnapshot?
        ): List<Boolean> {
            // With no previous snapshot the timeline is just the new state; with ten old entries
            // the new one makes eleven, and subList drops index 0 so the ten newest remain.
            return oldSnapshot?.foregroundTimeline?.toMutableList()?.let { list ->
                list.add(newState)
                if (list.size > 10) list.subList(1, list.size) else list
            }?.toList() ?: listOf(newState)
        }
    }
}
