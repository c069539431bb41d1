/*
 * Crash preference keys, each paired with the default used when nothing is stored: first holds the
 * key and second the default.
 */
package com.instabug.crash

object Constants {
    /**
     * Preference keys paired with their defaults, kept in the crash preferences.
     */
    object Preferences {
        val CRASH_REPORTING_AVAILABILITY = "crash_reporting_availability" to true
        val CRASH_METADATA_CALLBACK_ENABLED = "crash_metadata_callback_enabled" to false
        val METADATA_IMMEDIATE_SYNC_AVAILABILITY = "metadata_immediate_sync_availability" to false
        val NON_FATAL_AVAILABILITY = "non_fatal_availability" to true
        val ANR_AVAILABILITY = "anr_availability" to true
        val ANR_V2_AVAILABLE = "anr_v2_availability" to false
        /**
         * Its default is a Long, 0L, unlike the Boolean flags above.
         */
        val LAST_EARLY_ANR_MIGRATION_MILLIS = "last_early_anr_migration_millis" to 0L
    }
}
