package com.instabug.commons.diagnostics.event

/**
 * The module a diagnostic event speaks of; its events are reported only while [reportingPredicate]
 * holds.
 */
open class IncidentType(val name: String, val reportingPredicate: () -> Boolean)
