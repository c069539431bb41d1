/*
 * Exposes the background ANR and ANR-v2 flags, plus settable availability.
 */
package com.instabug.bganr

interface IBackgroundAnrConfigurationsProvider {

    val isEnabled: Boolean

    var isAvailable: Boolean

    val isAnrV2Enabled: Boolean
}
