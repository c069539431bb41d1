package com.instabug.bganr

/**
 * The delegate treats the feature as on when isEnabled or isAnrV2Enabled holds.
 */
interface IBackgroundAnrConfigurationsProvider {

    val isEnabled: Boolean

    val isAvailable: Boolean

    fun setAvailable(available: Boolean)

    val isAnrV2Enabled: Boolean
}
