// Stand-in for the absent host core library: the core's session, feature and activity state as the host sets it.
package com.instabug.library.core

import android.content.Context
import android.net.Uri
import com.instabug.library.Instabug
import com.instabug.library.model.v3Session.IBGInMemorySession
import com.instabug.library.sessionV3.sync.SessionBatchingFilter
import java.util.Collections

// The vars below are set by the host (or a test); their JVM getter names differ from the get...() funs
// that the plug-in calls, which read them.
object InstabugCore {
    /** The running session, set by the host (or a test). */
    @Volatile
    @get:JvmName("runningSessionValue")
    var runningSession: IBGInMemorySession? = null

    /** How many activities are started, set by the host. */
    @Volatile
    @get:JvmName("startedActivitiesCountValue")
    var startedActivitiesCount: Int = 0

    /** Features named here are unavailable; every other feature is available. */
    val disabledFeatures: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    /** The filter last given to notifyV3SessionDataReadiness. */
    @Volatile
    var lastReadinessFilter: SessionBatchingFilter? = null

    /** Extra files the app attached to reports: file uri to file name. */
    @Volatile
    @get:JvmName("extraAttachmentFilesValue")
    var extraAttachmentFiles: Map<Uri, String>? = null

    /** Errors given to reportError, in order. */
    val reportedErrors: MutableList<Pair<Throwable, String>> = Collections.synchronizedList(mutableListOf())

    fun getExtraAttachmentFiles(): Map<Uri, String>? = extraAttachmentFiles

    fun getRunningSession(): IBGInMemorySession? = runningSession

    fun getRunningV3Session(): IBGInMemorySession? = runningSession

    fun getStartedActivitiesCount(): Int = startedActivitiesCount

    fun isFeatureAvailable(feature: String): Boolean = feature !in disabledFeatures

    fun isLastSDKStateEnabled(context: Context): Boolean = Instabug.isEnabled()

    fun notifyV3SessionDataReadiness(filter: SessionBatchingFilter) {
        lastReadinessFilter = filter
    }

    fun reportError(throwable: Throwable, message: String) {
        reportedErrors.add(throwable to message)
    }
}
