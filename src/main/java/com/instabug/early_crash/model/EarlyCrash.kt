/*
 * Holds one early crash: its id, optional message, thread details and captured state.
 */
package com.instabug.early_crash.model

import com.instabug.library.model.State

class EarlyCrash(
    val id: Long,
    val message: String?,
    val threadsDetails: String?,
    val state: State?
)
