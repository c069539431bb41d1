// Stand-in for the absent host core library: a Future completed by hand; the first value wins.
package com.instabug.library.util.threading

import java.util.concurrent.CountDownLatch
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class SimpleCompletableFuture<T> : Future<T> {
    private val done = CountDownLatch(1)

    @Volatile
    private var value: T? = null

    @Synchronized
    fun complete(value: T) {
        if (done.count == 0L) return
        this.value = value
        done.countDown()
    }

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean = false

    override fun isCancelled(): Boolean = false

    override fun isDone(): Boolean = done.count == 0L

    @Suppress("UNCHECKED_CAST")
    override fun get(): T {
        done.await()
        return value as T
    }

    @Suppress("UNCHECKED_CAST")
    override fun get(timeout: Long, unit: TimeUnit): T {
        if (!done.await(timeout, unit)) throw TimeoutException()
        return value as T
    }
}
