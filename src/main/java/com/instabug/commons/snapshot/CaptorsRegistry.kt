/*
 * Tracks, for each captor id, the set of launchers using it. Every method is synchronized, so the
 * two maps always change together.
 */
package com.instabug.commons.snapshot

/**
 * Runs one captor per id for as long as at least one launcher asked for it.
 */
class CaptorsRegistry {
    private val captors = mutableMapOf<Int, Captor>()
    private val launchers = mutableMapOf<Int, MutableSet<Int>>()

    @Synchronized
    fun start(launcherId: Int, captor: Captor) {
        launchers.getOrPut(captor.id) { mutableSetOf() } += launcherId
        // If a captor with this id is already running, it is kept and the passed instance is
        // dropped. A shut-down captor is replaced and the new one started.
        if (captors[captor.id]?.isShutdown() == false) return
        captors[captor.id] = captor
        captor.start()
    }

    @Synchronized
    fun stop(launcherId: Int, captorId: Int) {
        val captorLaunchers = launchers[captorId] ?: return
        captorLaunchers -= launcherId
        // For example, with launchers 1 and 2 on captor 1, stop(1) keeps it running and stop(2)
        // shuts it down.
        if (captorLaunchers.isEmpty()) {
            captors.remove(captorId)?.shutdown()
        }
    }

    @Synchronized
    fun force(captorId: Int) {
        captors[captorId]?.force()
    }
}
