/*
 * Holds a crash's metadata fields, with a flag that says whether its token is temporary.
 */
package com.instabug.crash.models

data class CrashMetadata(
    val crashToken: String?,
    val message: String,
    val classCrash: String,
    val codeLine: String?,
    val userAttributes: Map<String, String>?,
    val isTemporaryServerToken: Boolean
)
