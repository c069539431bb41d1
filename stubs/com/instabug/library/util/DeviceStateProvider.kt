// Stand-in for the absent host core library: reads device and app facts.
package com.instabug.library.util

import android.content.Context

object DeviceStateProvider {
    /** The app's version name, or null when it can't be read. */
    fun getAppVersion(context: Context?): String? = context?.let {
        runCatching { it.packageManager.getPackageInfo(it.packageName, 0).versionName }.getOrNull()
    }
}
