/*
 * Registers terminations as a diagnostics incident type named termination, with its reporting
 * predicate.
 */
package com.instabug.terminations.diagnostics

import com.instabug.commons.diagnostics.event.IncidentType

internal class TerminationDiagnostics : IncidentType("termination", TerminationIncidentTypeReportingPredicate)
