/*
 * Holds the Anr incidents from a migration, plus the migrated session ids and timestamps.
 */
package com.instabug.bganr

import com.instabug.anr.model.Anr

data class MigrationResult(
    val incidents: List<Anr>,
    val migratedSessions: List<String>,
    val migratedTimeStamps: List<Long>
)
