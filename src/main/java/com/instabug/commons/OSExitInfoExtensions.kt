/*
 * Classifies an OSExitInfo by comparing its raw reason and importance codes with Android's
 * ApplicationExitInfo and RunningAppProcessInfo constants, and wraps trace reading so the stream
 * gets closed.
 */
@file:JvmName("OSExitInfoKt")

package com.instabug.commons

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.os.Build
import androidx.annotation.RequiresApi
import java.io.InputStream

@RequiresApi(Build.VERSION_CODES.R)
fun OSExitInfo.isUserTermination(): Boolean =
  internalReason == ApplicationExitInfo.REASON_USER_REQUESTED

@RequiresApi(Build.VERSION_CODES.R)
fun OSExitInfo.isAnr(): Boolean = internalReason == ApplicationExitInfo.REASON_ANR

/**
 * Foreground-service importance counts as visible here, as well as plain foreground.
 */
@RequiresApi(Build.VERSION_CODES.R)
fun OSExitInfo.isOfVisibleImportance(): Boolean =
  isExplicitlyInForeground() || importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE

@RequiresApi(Build.VERSION_CODES.R)
fun OSExitInfo.isExplicitlyInForeground(): Boolean =
  importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND

/**
 * Returns false without calling action when the supplier yields null; otherwise the stream is
 * closed after action, even if it throws.
 */
@RequiresApi(Build.VERSION_CODES.R)
fun OSExitInfo.safelyActOnTraceStream(action: (InputStream) -> Unit): Boolean {
  traceStream()?.use(action) ?: return false
  return true
}
