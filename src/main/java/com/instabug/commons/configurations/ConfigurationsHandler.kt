/*
 * Contract for applying a fetched configuration string and migrating stored configuration, with
 * both calls meant to run on worker threads.
 */
package com.instabug.commons.configurations

import androidx.annotation.WorkerThread
import com.instabug.library.visualusersteps.ReproRuntimeConfigurationsHandler

internal interface ConfigurationsHandler : ReproRuntimeConfigurationsHandler {

    @WorkerThread
    fun handleConfiguration(configuration: String?)

    @WorkerThread
    fun migrateCurrentConfiguration()
}
