/*
 * Outcome of a migration: either Failed, or Migrated with the terminations and migrated session
 * ids.
 */
package com.instabug.terminations

import com.instabug.terminations.model.Termination

internal sealed class MigrationResult {
    object Failed : MigrationResult()
    class Migrated(val incidents: List<Termination>, val migratedSessions: List<String>) : MigrationResult()
}
