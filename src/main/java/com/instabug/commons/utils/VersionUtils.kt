/*
 * True when the device runs API level R (Android 11) or newer.
 */
package com.instabug.commons.utils

import android.os.Build

fun isAtLeastRunningR(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
