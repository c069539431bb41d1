/*
 * A function interface, so a lambda can implement it; callers take the Runnable from the future
 * and run it.
 */
package com.instabug.crash.network

import com.instabug.crash.models.Crash
import java.util.concurrent.Future

/**
 * Starts uploading a crash's metadata; the future's Runnable applies the outcome.
 */
fun interface CrashMetadataImmediateUploader {
    operator fun invoke(crash: Crash): Future<Runnable>
}
