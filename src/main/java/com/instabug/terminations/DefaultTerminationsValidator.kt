/*
 * Accepts a termination only when the first foreground time comes after the termination time, by
 * no more than the configured threshold.
 */
package com.instabug.terminations

import androidx.annotation.VisibleForTesting
import com.instabug.terminations.configuration.TerminationsConfigurationProvider

@VisibleForTesting
internal class DefaultTerminationsValidator(
    private val configProvider: TerminationsConfigurationProvider
) : TerminationsValidator {

    override fun invoke(firstFGTime: Long, trmTime: Long): Boolean {
        val delta = firstFGTime - trmTime
        // Example: firstFGTime 1500 and trmTime 1000 give delta 500, valid if the threshold is at
        // least 500; equal times give 0 and fail.
        return delta in 1..configProvider.threshold
    }

    /**
     * A factory to create a [DefaultTerminationsValidator]
     *
     */
    object Factory {
        operator fun invoke(
            configProvider: TerminationsConfigurationProvider
        ) = DefaultTerminationsValidator(configProvider)
    }
}
