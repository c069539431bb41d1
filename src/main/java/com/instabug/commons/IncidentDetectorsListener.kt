/*
 * Single-method callback, so a lambda can serve as a listener.
 */
package com.instabug.commons

/**
 * Told of each incident a detector captures, e.g. "Crash".
 */
fun interface IncidentDetectorsListener {
    fun onDetection(detection: String)
}
