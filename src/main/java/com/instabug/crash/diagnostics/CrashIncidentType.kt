/*
 * Declares the "crash" incident type, paired with its reporting predicate.
 */
package com.instabug.crash.diagnostics

import com.instabug.commons.diagnostics.event.IncidentType

class CrashIncidentType : IncidentType("crash", CrashIncidentTypeReportingPredicate)
