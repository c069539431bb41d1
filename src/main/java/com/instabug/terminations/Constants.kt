/*
 * Pairs the exit-info time baseline preference key with its default of -1.
 */
package com.instabug.terminations

object Constants {
    object Preferences {
        val exitInfoBaselineSpecs: Pair<String, Long> = "trm_os_exit_info_time_baseline" to -1L
    }
}
