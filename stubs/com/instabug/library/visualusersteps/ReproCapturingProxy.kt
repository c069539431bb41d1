// Stand-in for the absent host core library: keeps, per feature, whether repro steps and screenshots are captured.
package com.instabug.library.visualusersteps

import java.util.concurrent.ConcurrentHashMap

class ReproCapturingProxy {
    /** Auth id to (repro steps enabled, repro screenshots enabled), as last evaluated. */
    val states: MutableMap<Int, Pair<Boolean, Boolean>> = ConcurrentHashMap()

    fun evaluate(provider: ReproConfigurationsProvider) {
        states[provider.reproProxyAuthId] = provider.isReproStepsEnabled() to provider.isReproScreenshotsEnabled()
    }
}
