package com.instabug.bganr

/**
 * Background ANR availability from the features response, off until the server turns it on.
 */
internal val PREF_BG_ANR_AVAILABILITY = "bg_anr_availability" to false
