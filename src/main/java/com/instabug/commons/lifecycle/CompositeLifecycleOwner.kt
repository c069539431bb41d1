package com.instabug.commons.lifecycle

import java.util.concurrent.ScheduledExecutorService

class CompositeLifecycleOwner(
    private val notificationExecutor: ScheduledExecutorService
) {

    interface CompositeLifecycleObserver {
    }

    /**
     * Because this is a set, registering an observer twice keeps one entry, and unregistering an
     * absent observer does nothing.
     */
    private val observers: MutableSet<CompositeLifecycleObserver> =
        mutableSetOf()

    /**
     * Adds an observer to the registered observers.
     */
    fun register(observer: CompositeLifecycleObserver) {
        observers.add(observer)
    }

    /**
     * Removes an observer from the registered observers.
     */
    fun unregister(observer: CompositeLifecycleObserver) {
        observers.remove(observer)
    }
}
