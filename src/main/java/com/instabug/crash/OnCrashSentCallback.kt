/*
 * Lets the app register, replace or clear a single crash-sent callback, which is handed to
 * CommonsLocator to store.
 */
package com.instabug.crash

import com.instabug.commons.di.CommonsLocator
import com.instabug.crash.models.CrashMetadata

/**
 * The app's callback, told of each crash the server received, when the server enables it.
 */
fun interface OnCrashSentCallback {
    fun onCrashSent(crashMetaData: CrashMetadata)
}

/**
 * Registers the app's [OnCrashSentCallback]; null removes it.
 */
fun setOnCrashSentCallback(callback: OnCrashSentCallback?) = CommonsLocator.setUserCrashMetadataCallback(callback)
