/*
 * Receives a termination snapshot together with the validation status it should be recorded with.
 */
package com.instabug.commons.session

import com.instabug.terminations.TerminationSnapshot

/**
 * Told when the running session's end is captured in a termination snapshot.
 */
internal fun interface SessionProvider {
    fun handleSnapshot(snapshot: TerminationSnapshot, validationStatus: Int)
}
