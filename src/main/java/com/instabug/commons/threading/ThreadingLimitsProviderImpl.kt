/*
 * Turns fixed base limits for captured threads and frames into final values by passing each
 * through the injected LimitConstraintApplier.
 */
package com.instabug.commons.threading

import com.instabug.library.util.LimitConstraintApplier

class ThreadingLimitsProviderImpl(
    private val limitConstraintApplier: LimitConstraintApplier,
) : ThreadingLimitsProvider {
    override fun provideThreadsLimit(): Int = limitConstraintApplier.applyConstraints(200)

    override fun provideFramesLimit(): Int = limitConstraintApplier.applyConstraints(100)

    /**
     * The base here is 200 against 100 in provideFramesLimit, so the error thread starts with
     * twice the frame budget of other threads.
     */
    override fun provideErrorThreadFramesLimit(): Int = limitConstraintApplier.applyConstraints(200)
}
