package com.instabug.early_crash.threading

import com.instabug.library.util.threading.OrderedExecutorService

/**
 * Runs caching operations in order on a single queue of an [OrderedExecutorService].
 *
 * @property executor [OrderedExecutorService] to guarantee ordered execution of the operations.
 * @property execQId Identifier of the queue the operations run on.
 *
 * @constructor Creates an ordering queue execution mode.
 */
internal class OrderingQueueExecutionMode(
    private val executor: OrderedExecutorService,
    private val execQId: String
) : ExecutionMode {

    /**
     * Returns without waiting, so the operation may run after the caller moves on.
     */
    override fun invoke(operation: () -> Unit) {
        executor.execute(execQId) {
            operation()
        }
    }

    // Blocks until the queued operation has produced its result.
    override fun <Out> invoke(operation: () -> Out): Out {
        // Failures inside the operation surface to the caller through get().
        return executor.submit(execQId) { operation() }.get()
    }
}
