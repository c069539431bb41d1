/*
 * Lifecycle contract that CaptorsRegistry drives: starting, forcing and shutting down a captor,
 * which is keyed by its id.
 */
package com.instabug.commons.snapshot

/**
 * Captures something periodically until shut down; [id] tells captors apart in the registry.
 */
interface Captor {
    val id: Int

    fun isShutdown(): Boolean

    fun start()

    fun shutdown()

    fun force()
}
