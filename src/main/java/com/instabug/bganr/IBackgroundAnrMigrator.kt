/*
 * Called like a function with a context; returns a MigrationResult.
 */
package com.instabug.bganr

import android.content.Context

internal interface IBackgroundAnrMigrator {
    operator fun invoke(ctx: Context): MigrationResult
}
