/*
 * Called like a function with a context and the timestamps of ANRs already migrated.
 */
package com.instabug.anr.early_anr

import android.content.Context

internal interface IEarlyAnrMigrator {
    operator fun invoke(ctx: Context, migratedAnrsTimestamps: List<Long>)
}
