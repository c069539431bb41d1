/*
 * Common view of every captured incident kind, so session linking can treat all kinds alike.
 */
package com.instabug.commons.models

/**
 * A captured incident: its metadata (carrying the id that sessions list) and its type.
 */
interface Incident {
    val metadata: IncidentMetadata
    val type: Type

    enum class Type { ANR, BG_ANR, FatalHang, FatalCrash, NonFatalCrash, NDKCrash, Termination }
}
