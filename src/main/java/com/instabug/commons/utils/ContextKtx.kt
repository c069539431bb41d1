package com.instabug.commons.utils

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Process

import androidx.annotation.RequiresApi

val Context.activityManager: ActivityManager
    get() = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

/**
 * Null when the process list is unavailable or has no entry for this pid.
 */
val Context.currentProcessInfo: ActivityManager.RunningAppProcessInfo?
    get() =
        activityManager.runningAppProcesses?.firstOrNull {
            it.pid == Process.myPid()
        }

/**
 * A missing process record counts as not in the foreground, since null never equals the constant.
 */
fun Context.isProcessInForeground(): Boolean = currentProcessInfo?.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND

@get:RequiresApi(Build.VERSION_CODES.R)
val Context.exitInfo: List<ApplicationExitInfo>
    get() = activityManager.getHistoricalProcessExitReasons(
        // Passing null as the package name returns the records of the caller's own package.
        null, /* Package name */
        // Zero for both means no filtering by pid and no limit on the number of results.
        0, /* Pid */
        0 /* Max num ApplicationExitInfo results to return */
    )
