/*
 * Relays crash-sent notifications to the user's registered callback on an IO task, but only when
 * the crash configuration enables that callback.
 */
package com.instabug.commons.metadata

import com.instabug.commons.di.CommonsLocator
import com.instabug.crash.OnCrashSentCallback
import com.instabug.crash.configurations.CrashConfigurationProvider
import com.instabug.crash.di.CrashesServiceLocator
import com.instabug.crash.models.CrashMetadata
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.threading.PoolProvider

internal object OnCrashSentCallbackWrapper : OnCrashSentCallback {

    /**
     * Both lookups are getters, so the current callback and configuration are fetched each time a
     * crash is reported as sent.
     */
    private val userCallback: OnCrashSentCallback?
        get() = CommonsLocator.getUserCrashMetadataCallback()

    private val configurationsProvider: CrashConfigurationProvider
        get() = CrashesServiceLocator.crashConfigurationProvider

    override fun onCrashSent(crashMetaData: CrashMetadata) {
        PoolProvider.postIOTask {
            // Any throwable from the check or the user callback is caught and logged, so it never
            // escapes the IO task.
            runCatching {
                if (configurationsProvider.isCrashMetaDataCallbackEnabled) {
                    userCallback?.onCrashSent(crashMetaData)
                }
            }.onFailure { throwable ->
                InstabugSDKLogger.e(
                    "IBG-CR",
                    "Something went wrong while calling OnCrashSentCallback",
                    throwable
                )
            }
        }
    }
}
