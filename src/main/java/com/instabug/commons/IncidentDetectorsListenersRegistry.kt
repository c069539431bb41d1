/*
 * Is itself a listener, so one detection call reaches every registered listener.
 */
package com.instabug.commons

/**
 * Forwards each detection to the registered listeners.
 */
interface IncidentDetectorsListenersRegistry : IncidentDetectorsListener {
    fun register(listener: IncidentDetectorsListener)

    fun unregister(listener: IncidentDetectorsListener)
}
