// Stand-in for the absent host core library: gives the feature flags reporting configuration.
package com.instabug.library.featuresflags.di

object FeaturesFlagServiceLocator {
    private val provider = FeaturesFlagsConfigsProvider()

    fun getFeaturesFlagsConfigsProvider(): FeaturesFlagsConfigsProvider = provider
}

class FeaturesFlagsConfigsProvider {
    /** 0: flags not reported, 1: legacy "ff" array, 2: flags reported as experiments. */
    @Volatile
    var mode: Int = 1
}
