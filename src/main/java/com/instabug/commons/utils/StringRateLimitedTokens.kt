/*
 * Extension form of the rate-limit prefix check; Java sees it as
 * StringRateLimitedTokens.hasRateLimitedPrefix.
 */
@file:JvmName("StringRateLimitedTokens")

package com.instabug.commons.utils

fun String.hasRateLimitedPrefix(): Boolean = hasRateLimitedPrefix(this)
