/*
 * Holds registered incident-detection listeners and fans each detection string out to all of them.
 */
package com.instabug.commons

class DefaultDetectorsListenersRegistry : IncidentDetectorsListenersRegistry {

    private val listeners = mutableListOf<IncidentDetectorsListener>()

    override fun register(listener: IncidentDetectorsListener) {
        listeners += listener
    }

    override fun unregister(listener: IncidentDetectorsListener) {
        listeners -= listener
    }

    override fun onDetection(detection: String) {
        // Iterating a snapshot lets a listener unregister itself during dispatch without a
        // ConcurrentModificationException.
        listeners.toList().forEach {
            it.onDetection(detection)
        }
    }
}
