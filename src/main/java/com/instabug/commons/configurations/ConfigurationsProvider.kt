/*
 * Adds mutable repro switches to ReproConfigurationsProvider; CommonsLocator hands out one shared
 * instance.
 */
package com.instabug.commons.configurations

import com.instabug.library.visualusersteps.ReproConfigurationsProvider

/**
 * Repro settings of fatal crashes.
 */
internal interface ConfigurationsProvider : ReproConfigurationsProvider {
    var isReproScreenshotsAvailable: Boolean
    var userIdentificationEnabled: Boolean
    var isReproStepsEnabledSDK: Boolean
    var isReproScreenShotsEnabledSDK: Boolean
}
