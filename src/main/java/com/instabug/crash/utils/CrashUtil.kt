/*
 * Extension shorthands that pass a crash to its Factory, which handles repro interactions and, on
 * a worker thread, repro screenshot attachments.
 */
package com.instabug.crash.utils

import android.content.Context
import androidx.annotation.WorkerThread
import com.instabug.crash.models.Crash

internal fun Crash.updateReproInteractionsIfApplicable() =
    Crash.Factory.updateReproInteractionsIfApplicable(this)

@WorkerThread
internal fun Crash.addReproScreenshotsAttachmentIfApplicable(context: Context) =
    Crash.Factory.addReproScreenshotsAttachmentIfApplicable(this, context)
