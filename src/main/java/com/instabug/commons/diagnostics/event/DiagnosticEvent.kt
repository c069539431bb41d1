/*
 * Something counted for diagnostics: its key, how many times it happened, and whether it may be
 * reported now.
 */
package com.instabug.commons.diagnostics.event

interface DiagnosticEvent {
    val key: String
    val count: Int

    fun reportingPredicate(): Boolean
}
