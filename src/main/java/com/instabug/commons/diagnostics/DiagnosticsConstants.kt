package com.instabug.commons.diagnostics

/**
 * Internal holder class that contains diagnostics-related constants
 */
internal object DiagnosticsConstants {
    object Preferences {
        /**
         * SharedPreferences property that stores if crash diagnostics is available [true]
         * or not [false]
         */
        val CRASH_DIAGNOSTICS_AVAILABILITY = "is_crash_diagnostics_available" to true
        /**
         * Key paired with its default; -1 is returned until a baseline is stored.
         */
        val exitInfoBaselineSpecs = "os_exit_info_time_baseline" to -1L
    }
}
