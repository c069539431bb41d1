/*
 * Mutates the given state in place and returns that same instance.
 */
package com.instabug.crash.utils

import com.instabug.commons.di.CommonsLocator
import com.instabug.library.model.State

internal object CrashEmailSetter {
    /**
     * Leaves the user's email out of the state while user identification is off.
     */
    fun updateStateEmailIfNeeded(state: State): State? = state.apply {
        if (!CommonsLocator.getConfigurationsProvider().userIdentificationEnabled) userEmail = null
    }
}
