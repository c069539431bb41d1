/*
 * A single shared instance reporting whether the auto screen recording feature is available.
 */
package com.instabug.crash.screenrecording

import com.instabug.library.core.InstabugCore

/**
 * Whether the app's own auto screen recording runs beside the crash reports.
 */
class ExternalAutoScreenRecordHelper private constructor() {
    /**
     * Evaluated on every read, so it reflects the feature's availability at that moment.
     */
    val isEnabled: Boolean
        get() = InstabugCore.isFeatureAvailable("AUTO_SCREEN_RECORDING")

    companion object {
        private val instance = ExternalAutoScreenRecordHelper()

        @JvmStatic
        fun getInstance(): ExternalAutoScreenRecordHelper = instance
    }
}
