// Stand-in for the absent host core library: runs tasks of one key in order, each key on its own thread.
package com.instabug.library.util.threading

import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class OrderedExecutorService {
    private val queues = ConcurrentHashMap<String, ExecutorService>()

    fun execute(key: String, runnable: Runnable) {
        queueOf(key).execute(runnable)
    }

    fun <T> submit(key: String, callable: Callable<T>): Future<T> = queueOf(key).submit(callable)

    private fun queueOf(key: String): ExecutorService =
        queues.computeIfAbsent(key) { Executors.newSingleThreadExecutor(daemonThreads("ordered-$key")) }
}
