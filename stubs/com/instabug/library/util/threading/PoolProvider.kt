// Stand-in for the absent host core library: the core's thread pools (real executors on daemon threads).
package com.instabug.library.util.threading

import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class PoolProvider private constructor() {
    val orderedExecutor: OrderedExecutorService = OrderedExecutorService()

    val scheduledExecutor: ScheduledExecutorService =
        Executors.newScheduledThreadPool(1, daemonThreads("scheduled"))

    private val ioExecutor = ThreadPoolExecutor(
        IO_THREADS, IO_THREADS, 30, TimeUnit.SECONDS, LinkedBlockingQueue(), daemonThreads("io")
    ).apply { allowCoreThreadTimeOut(true) }

    private val networkingExecutors = ConcurrentHashMap<String, ExecutorService>()

    fun getIOExecutor(): ThreadPoolExecutor = ioExecutor

    companion object {
        private const val IO_THREADS = 4
        private val instance = PoolProvider()

        fun getInstance(): PoolProvider = instance

        fun postIOTask(runnable: Runnable) {
            instance.ioExecutor.execute(runnable)
        }

        /** Runs the task at once when called off the main thread, else posts it to the IO pool. */
        fun postIOTaskWithCheck(runnable: Runnable) {
            if (Looper.myLooper() == Looper.getMainLooper()) postIOTask(runnable) else runnable.run()
        }

        fun postOrderedIOTask(key: String, runnable: Runnable) {
            instance.orderedExecutor.execute(key, runnable)
        }

        /** One single-thread executor per name. */
        fun getNetworkingSingleThreadExecutorService(name: String): ExecutorService =
            instance.networkingExecutors.computeIfAbsent(name) {
                Executors.newSingleThreadExecutor(daemonThreads("network-$name"))
            }
    }
}

/** Names threads "ibg-<name>-<n>" and makes them daemons, so they never hold the process open. */
internal fun daemonThreads(name: String): ThreadFactory {
    val count = AtomicInteger()
    return ThreadFactory { runnable ->
        Thread(runnable, "ibg-$name-${count.incrementAndGet()}").apply { isDaemon = true }
    }
}
