/*
 * Single-method callback that InstabugAnrDetectorThread calls with each ANR it builds.
 */
package com.instabug.anr

import com.instabug.anr.model.Anr

internal fun interface AnrListener {
    fun onAnrDetected(anr: Anr)
}
