// Stand-in for the absent host core library: tells whether the app's process is in the foreground.
package com.instabug.library.util

import android.app.ActivityManager
import android.content.Context
import android.os.Process

object AppUtils {
    fun isAppForeground(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        val pid = Process.myPid()
        return manager.runningAppProcesses.orEmpty().any {
            (it.pid == pid || it.processName == context.packageName) &&
                it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
    }
}
