/*
 * Runs the early crashes plugin lifecycle. Start, network activation and feature events each post
 * their work to one ordered I/O queue, so the cached enabled flag is read and written in the order
 * the work was posted. On start the flag is loaded from the configuration provider. When it is on,
 * the cache is trimmed to the configured maximum and an upload job runs; when it is off, all
 * cached reports are cleared. Later feature events refresh the flag and clear the cache only when
 * it switches to disabled.
 */
package com.instabug.early_crash

import android.content.Context
import com.instabug.commons.PluginDelegate
import com.instabug.early_crash.di.EarlyCrashesServiceLocator
import com.instabug.early_crash.threading.ExecutionMode
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.util.threading.PoolProvider

class EarlyCrashesPluginDelegate : PluginDelegate {

    /** Last known enabled state of the early crashes feature. */
    private var currentFeatureState: Boolean = false

    /**
     * Runs the given operation as a task on the ordered I/O queue.
     */
    @Suppress("SameParameterValue")
    private fun operateOnExec(operation: () -> Unit) {
        // All operations post under the same queue name on the ordered I/O pool, so they run one
        // after another in posting order.
        PoolProvider.postOrderedIOTask(
            "early-crashes-lifecycle-op-exec"
        ) {
            operation()
        }
    }

    private fun internalStart() {
        if (currentFeatureState) {
            with(EarlyCrashesServiceLocator) {
                // trim the cache, then start uploading
                cacheHandler.trim(configurationsProvider.maxCachedReports, ExecutionMode.orderedCaching)
                normalEarlyCrashUploaderJob()
            }
        } else {
            EarlyCrashesServiceLocator.cacheHandler.clearAll(ExecutionMode.orderedCaching)
        }
    }

    internal fun handleConfigurationChanges() {
        EarlyCrashesServiceLocator.configurationsProvider.let {
            val isFeatureEnabled = it.isEarlyCrashesEnabled()

            // If the state has not changed, nothing happens. Because of this, a switch to enabled
            // only updates the flag and does not start an upload here.
            if (isFeatureEnabled == currentFeatureState) {
                return
            }

            currentFeatureState = isFeatureEnabled
            if (isFeatureEnabled.not()) {
                EarlyCrashesServiceLocator.cacheHandler.clearAll(ExecutionMode.orderedCaching)
            }
        }
    }

    override fun init(context: Context) {
    }

    override fun start(context: Context) = operateOnExec {
        currentFeatureState = EarlyCrashesServiceLocator.configurationsProvider.isEarlyCrashesEnabled()
        internalStart()
    }

    override fun wake() = Unit

    override fun sleep() = Unit

    override fun stop() = Unit

    override fun handleSDKCoreEvent(sdkCoreEvent: IBGSdkCoreEvent) {
        when (sdkCoreEvent) {
            IBGSdkCoreEvent.NetworkActivated -> operateOnExec {
                if (currentFeatureState) {
                    EarlyCrashesServiceLocator.normalEarlyCrashUploaderJob()
                }
            }

            is IBGSdkCoreEvent.Features.Updated -> operateOnExec {
                handleConfigurationChanges()
            }

            is IBGSdkCoreEvent.FeaturesFetched -> operateOnExec {
                // The fetched configuration is stored before handleConfigurationChanges reads the
                // enabled flag, so the comparison sees the new values.
                EarlyCrashesServiceLocator.configurationsHandler.handleConfiguration(sdkCoreEvent.response)
                handleConfigurationChanges()
            }

            else -> Unit
        }
    }
}
