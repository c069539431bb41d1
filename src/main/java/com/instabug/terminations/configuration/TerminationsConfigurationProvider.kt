/*
 * Exposes the feature's settings: the derived enabled state, plus the availability and threshold
 * that the configuration handler writes.
 */
package com.instabug.terminations.configuration

internal interface TerminationsConfigurationProvider {
    /**
     * The SDK and crash reporting are enabled and the feature is available to the account.
     */
    val isEnabled: Boolean

    var isAvailable: Boolean

    /**
     * Milliseconds.
     */
    var threshold: Long
}
