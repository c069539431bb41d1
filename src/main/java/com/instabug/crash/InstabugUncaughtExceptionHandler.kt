/*
 * Sits in front of the previous default handler. It reports each uncaught throwable at most once:
 * through the immediate-sync delegate once the SDK is built, or through the early delegate before
 * that. It then passes the throwable on to the previous handler when there is one.
 */
package com.instabug.crash

import android.content.Context
import com.instabug.commons.logging.logError
import com.instabug.crash.cache.CrashReportsDbHelper
import com.instabug.crash.models.Crash
import com.instabug.crash.utils.CrashReportingUtility
import com.instabug.early_crash.EarlyUncaughtExceptionHandlingDelegate
import com.instabug.early_crash.di.EarlyCrashesServiceLocator
import com.instabug.library.Instabug
import java.util.Collections
import java.util.WeakHashMap

/**
 * Reports an uncaught exception, through the early delegate while the SDK isn't built, then hands
 * it to the handler that was installed before, as if the plug-in weren't there.
 */
class InstabugUncaughtExceptionHandler private constructor(
    private val previousHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        // When the app chains its own handler between two of ours, the exception reaches both.
        if (reported.add(throwable)) runCatching { report(thread, throwable) }
            .onFailure { logError("Error while handling an uncaught exception", it) }
        // Runs after reporting even when reporting failed or was skipped, so the previous
        // handler's behavior still follows.
        previousHandler?.uncaughtException(thread, throwable)
    }

    private fun report(thread: Thread, throwable: Throwable) {
        val delegate = when {
            // Once the SDK is built, reporting happens only while the SDK and crash reporting are
            // enabled; otherwise the null ends reporting.
            Instabug.isBuilt() -> ImmediateSyncUncaughtExceptionHandlerDelegate.Factory().create()
                .takeIf { Instabug.isEnabled() && CrashReportingUtility.isCrashReportingEnabled() }

            EarlyCrashesServiceLocator.configurationsProvider.isEarlyCrashesEnabled() ->
                EarlyUncaughtExceptionHandlingDelegate.Factory().buildWithDefaults()

            else -> null
        } ?: return
        val parser = ReportCreationHelper.parseCrashDetails(thread, throwable) ?: return
        delegate(parser, Instabug.getApplicationContext())
    }

    companion object {
        /**
         * Weak keys let reported throwables be garbage-collected, and the synchronized wrapper
         * guards crashes arriving on several threads at once.
         */
        private val reported: MutableSet<Throwable> =
            Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

        /**
         * Installs the handler once, in front of the current default handler.
         */
        @JvmStatic
        @Synchronized
        fun install() {
            val current = Thread.getDefaultUncaughtExceptionHandler()
            // Installing again while this handler is already the default does nothing.
            if (current !is InstabugUncaughtExceptionHandler) {
                Thread.setDefaultUncaughtExceptionHandler(InstabugUncaughtExceptionHandler(current))
            }
        }

        @JvmStatic
        fun cacheCrash(ctx: Context, crash: Crash) = CrashReportsDbHelper.insert(ctx, crash)
    }
}
