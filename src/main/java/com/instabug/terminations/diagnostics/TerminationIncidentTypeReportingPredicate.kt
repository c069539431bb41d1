/*
 * Decides, fresh on every call, whether termination incidents are reported, following the
 * terminations configuration's enabled flag.
 */
package com.instabug.terminations.diagnostics

import com.instabug.terminations.di.ServiceLocator

internal object TerminationIncidentTypeReportingPredicate : () -> Boolean {
    override fun invoke(): Boolean {
        return ServiceLocator.getTerminationsConfigurationProvider().isEnabled
    }
}
