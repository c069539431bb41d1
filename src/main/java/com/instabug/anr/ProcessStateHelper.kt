/*
 * Supplies the detector's second condition: an OS error record for this process's pid marked
 * NOT_RESPONDING; a null record list counts as none.
 */
package com.instabug.anr

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import com.instabug.commons.utils.activityManager

/**
 * Asks the OS whether this process is in an error state.
 */
internal class ProcessStateHelper {
    /**
     * True when the OS lists this process as not responding.
     */
    fun isProcessNotResponding(ctx: Context): Boolean =
        ctx.activityManager.processesInErrorState.orEmpty().any {
            it.pid == Process.myPid() && it.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING
        }
}
