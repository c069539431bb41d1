package com.instabug.commons.threading

/**
 * Upper bounds on thread and frame counts; the error thread gets its own frame limit.
 */
interface ThreadingLimitsProvider {
    fun provideThreadsLimit(): Int
    fun provideFramesLimit(): Int

    /** Provides the maximum number of frames to capture for the error thread */
    fun provideErrorThreadFramesLimit(): Int
}
