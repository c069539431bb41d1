/*
 * Holds one lazily made configuration handler and one provider, shared by every caller; the
 * early-ANR migrator is built anew on each access around that same provider.
 */
package com.instabug.anr.di

import com.instabug.anr.configuration.AnrConfigurationProvider
import com.instabug.anr.early_anr.EarlyAnrMigrator
import com.instabug.anr.early_anr.IEarlyAnrMigrator
import com.instabug.commons.DefaultOSExitInfoExtractor
import com.instabug.commons.configurations.ConfigurationsHandler

internal object AnrServiceLocator {
    val anrConfigurationHandler: ConfigurationsHandler by lazy { AnrConfigurationHandlerFactory() }

    val anrConfigurationProvider: AnrConfigurationProvider by lazy { AnrConfigurationProviderFactory() }

    /**
     * Runs on Android 11+ only, where the OS keeps exit records.
     */
    val earlyAnrMigrator: IEarlyAnrMigrator
        get() = EarlyAnrMigrator(anrConfigurationProvider, DefaultOSExitInfoExtractor())
}
