/*
 * Lifecycle hooks a plugin implements (init, start, wake, sleep, stop), plus handling of SDK core
 * events.
 */
package com.instabug.commons

import android.content.Context
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent

interface PluginDelegate {
  fun init(context: Context)

  fun start(context: Context)

  fun wake()

  fun sleep()

  fun stop()

  fun handleSDKCoreEvent(sdkCoreEvent: IBGSdkCoreEvent)
}
