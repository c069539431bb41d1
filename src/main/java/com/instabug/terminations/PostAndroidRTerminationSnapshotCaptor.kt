/*
 * Connects the foreground-timeline snapshot to the shared termination captor base class for
 * Android R and above. Its start and shutdown hooks only log, and getSnapshot turns the previous
 * snapshot into the next one through PostAndroidRTerminationSnapshot.Factory.
 */
package com.instabug.terminations

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import com.instabug.commons.logging.logVerbose
import com.instabug.commons.snapshot.CaptorConfigurations

@RequiresApi(Build.VERSION_CODES.R)
internal class PostAndroidRTerminationSnapshotCaptor(configurations: CaptorConfigurations) :
    AbstractTerminationSnapshotCaptor<PostAndroidRTerminationSnapshot>(configurations) {

    override fun onShutdown() {
        logVerbose("Shutting down termination snapshot captor")
    }

    override fun onStart() {
        logVerbose("Starting termination snapshot captor")
    }

    /**
     * A previous snapshot that is null or of another type becomes null, so the Factory starts a
     * new one-entry timeline.
     */
    override fun getSnapshot(
        ctx: Context,
        oldSnapshot: Any?
    ): PostAndroidRTerminationSnapshot = PostAndroidRTerminationSnapshot.Factory(
        ctx,
        oldSnapshot as? PostAndroidRTerminationSnapshot
    )
}
