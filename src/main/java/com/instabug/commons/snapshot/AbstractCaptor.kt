/*
 * Runs capture() repeatedly on the given scheduler by chaining one-shot jobs: each run schedules
 * the next one capturingPeriod seconds later and stores it in scheduledJob. start() begins the
 * chain at once and calls onStart() only when a new chain was scheduled. force() cancels the
 * pending job, captures immediately and restarts the chain one period later. shutdown() calls
 * onShutdown(), cancels the chain and sets the shutdown flag, after which internalStart schedules
 * nothing. The public methods change scheduledJob under the object's lock.
 */
package com.instabug.commons.snapshot

import com.instabug.library.util.threading.defensiveLog
import com.instabug.library.util.threading.reportOOM
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

internal abstract class AbstractCaptor(
        protected val scheduler: ScheduledExecutorService
) : Captor {

    private var scheduledJob: ScheduledFuture<*>? = null

    @Volatile
    private var isShutdown = false

    protected abstract val capturingPeriod: Long

    /**
     * Null means not running; a job that has already completed is not cancelled, so it still
     * counts as running.
     */
    private val isRunning: Boolean
        get() = !(scheduledJob?.isCancelled ?: true)

    private fun captureSafely() {

        runCatching {

            capture();

        }.onFailure {
            // Rethrown so an interrupted run, such as one cancelled by a pause, ends without
            // reaching the reschedule below.
            if (it is InterruptedException){
                throw  it
            }
            defensiveLog(it)
            if (it is OutOfMemoryError) {
                @Suppress("kotlin:S6509")
                reportOOM(it)
            }
        }

        // Reschedule the next capture regardless of the outcome of this one, under the lock that a
        // pause takes, so a pause either stops this chain or cancels the job scheduled here.
        synchronized(this) { scheduledJob = scheduleCaptor(scheduler, Runnable { captureSafely() }, capturingPeriod) }
    }

    private fun scheduleCaptor(service: ScheduledExecutorService, captor: Runnable, delay: Long): ScheduledFuture<*>? {
        // An interrupted thread gets null, which stops the chain and leaves isRunning false.
        return if (Thread.currentThread().isInterrupted) {
            null
        } else
            service.schedule(captor, delay, TimeUnit.SECONDS)
    }

    protected abstract fun capture()

    protected abstract fun onStart()

    protected abstract fun onShutdown()

    override fun isShutdown(): Boolean = isShutdown

    fun setShutdown(isShutdown: Boolean) {
        this.isShutdown = isShutdown
    }

    @Synchronized
    override fun start() {
        if (internalStart(0)) {
            onStart()
        }
    }

    @Synchronized
    override fun shutdown() {
        if (!isShutdown) {
            runCatching {
                onShutdown()
            }
            runCatching {
                internalPause()
                // Set only when the pause does not throw; a failing onShutdown() is ignored.
                isShutdown = true
            }

        }
    }

    @Synchronized
    override fun force() {
        if (!isShutdown) {
            runCatching {
                internalPause()
                // Captures at once, then resumes the regular cycle one full period later, even when
                // this capture fails.
                scheduler.execute {
                    runCatching { capture() }.onFailure(::defensiveLog)
                    internalStart(capturingPeriod)
                }
            }

        }
    }

    @Synchronized
    protected fun internalStart(withDelay: Long): Boolean {
        // Only one chain runs at a time: a second start() while a job exists returns false and
        // skips onStart().
        if (!isRunning && !isShutdown) {
            scheduledJob = scheduleCaptor(scheduler, Runnable { captureSafely() },
                    withDelay)
            return true
        }
        return false
    }

    protected fun internalPause(): Boolean {
        if (isRunning && !isShutdown) {
            scheduledJob?.cancel(true)
            scheduledJob = null
            return true
        }
        return false
    }

}
