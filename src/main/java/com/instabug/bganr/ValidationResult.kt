package com.instabug.bganr

import java.io.File

/**
 * result of a validation
 *     - [Invalid]: a generic not acceptable result
 *     - [Migratable]: an identified ANR on process state of foreground or background
 */
sealed interface ValidationResult {
    /**
     * Both variants expose these timestamps, so callers can read them without checking which
     * variant they hold.
     */
    val startTime: Long
    val infoTimeStamp: Long?

    data class Invalid(
        override val startTime: Long,
        override val infoTimeStamp: Long?
    ) : ValidationResult

    /**
     * Only this variant carries the directory and the background flag.
     */
    data class Migratable(
        val directory: File,
        override val startTime: Long,
        val isBackground: Boolean,
        override val infoTimeStamp: Long?
    ) : ValidationResult
}
