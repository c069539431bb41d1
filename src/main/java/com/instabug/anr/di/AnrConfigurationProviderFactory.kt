/*
 * Returns a new AnrConfigurationProviderImpl each time this function object is invoked.
 */
package com.instabug.anr.di

import com.instabug.anr.configuration.AnrConfigurationProviderImpl

internal object AnrConfigurationProviderFactory : () -> AnrConfigurationProviderImpl {
    override fun invoke() = AnrConfigurationProviderImpl()
}
