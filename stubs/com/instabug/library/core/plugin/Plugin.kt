// Stand-in for the absent host core library: a plug-in the core loads by name and drives through its lifecycle.
package com.instabug.library.core.plugin

import android.content.Context
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.sessionV3.providers.FeatureSessionDataController

interface Plugin {
    fun init(context: Context)

    fun start(context: Context)

    fun wake()

    fun sleep()

    fun stop()

    fun handleSDKCoreEvent(sdkCoreEvent: IBGSdkCoreEvent)

    /** What the core asks for its session sync. */
    fun getSessionDataController(): FeatureSessionDataController
}
