/*
 * Key-default pairs for crash preferences, each meant for crashPref.
 */
package com.instabug.commons.preferences

internal object PrefSpecs {
    val reproAttachmentsAvailability = "crashes_rsa_availability" to false
}
