/*
 * Prefix check for rate-limited tokens; a null token counts as not rate-limited.
 */
package com.instabug.commons.utils

/**
 * A token the server gives while it rate-limits the app: the incident was not kept.
 */
const val RATE_LIMITED_TOKEN_PREFIX = "RATE_LIMITED_"

fun hasRateLimitedPrefix(token: String?): Boolean = token?.startsWith(RATE_LIMITED_TOKEN_PREFIX) == true
