/*
 * Lets a string log itself at verbose level; Java sees these functions as static methods of
 * StringLogging.
 */
@file:JvmName("StringLogging")

package com.instabug.commons.logging

fun String.logVerbose() = logVerbose(this)
