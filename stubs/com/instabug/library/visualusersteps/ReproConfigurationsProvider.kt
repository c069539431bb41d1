// Stand-in for the absent host core library: a feature's repro steps/screenshots settings, known by its auth id.
package com.instabug.library.visualusersteps

interface ReproConfigurationsProvider {
    val reproProxyAuthId: Int

    fun isReproStepsEnabled(): Boolean

    fun isReproScreenshotsEnabled(): Boolean
}
