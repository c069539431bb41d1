/*
 * On each call, answers with isAnrEnabled from the ANR configuration provider held by
 * AnrServiceLocator.
 */
package com.instabug.anr.diagnostics

import com.instabug.anr.di.AnrServiceLocator

internal object ANRIncidentTypeReportingPredicate : () -> Boolean {
    override fun invoke() =
        AnrServiceLocator.anrConfigurationProvider
            .isAnrEnabled
}
