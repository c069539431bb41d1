package com.instabug.crash.diagnostics

import com.instabug.crash.di.CrashesServiceLocator

/**
 * Predicate function to decide whether crash-related incidents should be sent to server or not.
 */
internal object CrashIncidentTypeReportingPredicate : () -> Boolean by { CrashesServiceLocator.crashConfigurationProvider.isCrashReportingEnabled() }
