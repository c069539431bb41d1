/*
 * Declares the check the pre-Android-11 finder applies to a snapshot's time.
 */
package com.instabug.terminations

/**
 * Tells whether a termination captured at [trmTime] counts, given the first foreground time after
 * it.
 */
internal interface TerminationsValidator {
    operator fun invoke(firstFGTime: Long, trmTime: Long): Boolean
}
