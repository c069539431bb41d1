/*
 * Removes a stored crash from both the crash database and the disk.
 */
package com.instabug.crash.utils

import android.content.Context
import com.instabug.commons.caching.DiskHelper
import com.instabug.crash.cache.CrashReportsDbHelper
import com.instabug.crash.models.Crash

/**
 * Deletes the crash's row and its folder.
 */
fun Context.deleteCrash(crash: Crash) {
    CrashReportsDbHelper.delete(crash.id)
    // The folder is found by type name and id, so the ndk and handled values must match those the
    // crash was saved under; a null id skips the folder.
    crash.id?.let { DiskHelper.getIncidentSavingDirectory(this, crash.type.name, it).deleteRecursively() }
}
