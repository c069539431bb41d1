/*
 * Holds the scheduler and reads the context and saving directory through the given functions on
 * every access, so either may be null.
 */
package com.instabug.commons.snapshot

import android.content.Context
import java.io.File
import java.util.concurrent.ScheduledExecutorService

class CaptorConfigurations(private val ctxGetter: () -> Context?, private val savingDirectoryGetter: () -> (File?), val scheduler: ScheduledExecutorService) {

  val savingDirectory: File? get() = savingDirectoryGetter()

  val ctx: Context? get() = ctxGetter()
}
