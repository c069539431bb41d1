/*
 * Returns a new AnrConfigurationHandlerImpl each time this function object is invoked.
 */
package com.instabug.anr.di

import com.instabug.anr.configuration.AnrConfigurationHandlerImpl

internal object AnrConfigurationHandlerFactory : () -> AnrConfigurationHandlerImpl {
    override fun invoke() = AnrConfigurationHandlerImpl()
}
