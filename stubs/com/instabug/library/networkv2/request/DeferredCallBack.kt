// Stand-in for the absent host core library: request callbacks whose outcome is kept as a Runnable to run later.
package com.instabug.library.networkv2.request

/**
 * The first outcome wins: onSucceeded/onFailed keep a Runnable calling deferredOnSucceeded or
 * deferredOnFailed; completeIfNotCompleted keeps a no-op when no outcome came.
 */
abstract class DeferredCallBack<T, E> : Request.Callbacks<T, E> {
    private var outcome: Runnable? = null

    abstract fun deferredOnSucceeded(response: T)

    abstract fun deferredOnFailed(error: E)

    override fun onSucceeded(response: T) = complete(Runnable { deferredOnSucceeded(response) })

    override fun onFailed(error: E) = complete(Runnable { deferredOnFailed(error) })

    fun completeIfNotCompleted() = complete(Runnable { })

    /** The kept outcome (a no-op when none came). */
    @Synchronized
    fun get(): Runnable = outcome ?: Runnable { }.also { outcome = it }

    @Synchronized
    private fun complete(runnable: Runnable) {
        if (outcome == null) outcome = runnable
    }
}
