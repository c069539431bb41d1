package com.instabug.early_crash.threading

import com.instabug.library.util.threading.PoolProvider

/**
 * Defines how early crash caching operations are executed.
 *
 * @property immediate Runs operations directly on the calling thread.
 * @property orderedCaching Runs operations in order on the ordered executor queue.
 */
internal interface ExecutionMode {

    operator fun invoke(operation: () -> Unit)

    operator fun <Out> invoke(operation: () -> Out): Out

    companion object {

        /**
         * Runs on the caller's thread, so results and exceptions reach the caller directly.
         */
        val immediate: ExecutionMode by lazy {
            object : ExecutionMode {
                override fun invoke(operation: () -> Unit) {
                    operation()
                }

                override fun <Out> invoke(operation: () -> Out): Out {
                    return operation()
                }
            }
        }

        /**
         * Lazy so the pool is only touched on first use; every operation shares one queue id.
         */
        val orderedCaching: ExecutionMode by lazy {
            OrderingQueueExecutionMode(
                PoolProvider.getInstance().orderedExecutor,
                "early-crashes-cache-op-exec"
            )
        }
    }
}
