/*
 * Forwards lifecycle calls and core events to the delegates listed in CrashesServiceLocator, and
 * exposes CrashesSessionsDataController as its session data source.
 */
package com.instabug.crash

import android.content.Context
import com.instabug.commons.session.CrashesSessionsDataController
import com.instabug.crash.di.CrashesServiceLocator
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.core.plugin.Plugin
import com.instabug.library.sessionV3.providers.FeatureSessionDataController

/**
 * The plug-in the host loads by name: each lifecycle call and core event goes to every delegate,
 * in order.
 */
class CrashPlugin : Plugin {
    /**
     * A getter, so each call reads the locator's current list rather than a copy taken at
     * construction.
     */
    private val delegates
        get() = CrashesServiceLocator.pluginDelegates

    override fun init(context: Context) = delegates.forEach { it.init(context) }

    override fun start(context: Context) = delegates.forEach { it.start(context) }

    override fun wake() = delegates.forEach { it.wake() }

    override fun sleep() = delegates.forEach { it.sleep() }

    override fun stop() = delegates.forEach { it.stop() }

    override fun handleSDKCoreEvent(sdkCoreEvent: IBGSdkCoreEvent) = delegates.forEach { it.handleSDKCoreEvent(sdkCoreEvent) }

    /**
     * The same controller object serves every plug-in instance.
     */
    override fun getSessionDataController(): FeatureSessionDataController = CrashesSessionsDataController
}
