/*
 * Turns either an ANR or a crash into the same CrashMetadata shape, so both kinds can be handled
 * by one piece of code.
 */
package com.instabug.commons.metadata

import com.instabug.anr.model.Anr
import com.instabug.crash.models.CrashMetadata
import com.instabug.crash.models.Crash

interface CrashMetadataMapper {
    fun toMetadata(anr: Anr): CrashMetadata

    fun toMetadata(crash: Crash): CrashMetadata
}
