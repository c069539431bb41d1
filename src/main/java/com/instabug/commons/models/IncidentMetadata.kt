/*
 * Incident identity. Factory.create gives a fresh random UUID, while stored rows rebuild it from a
 * saved id that may be null.
 */
package com.instabug.commons.models

import java.util.UUID

data class IncidentMetadata(val uuid: String?) {
    object Factory {
        fun create() = IncidentMetadata(UUID.randomUUID().toString())
    }
}
