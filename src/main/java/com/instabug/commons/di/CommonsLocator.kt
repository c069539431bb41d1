/*
 * Creates each shared part lazily on first use and hands out that same instance afterwards. Every
 * feature therefore sees one cache folder, one detectors registry and one session-incident store.
 * The session linker is built around that same caching handler, so links and stored session
 * incidents end up in one place. The crash-sent callback given to features is always the wrapper,
 * and the user's callback is held separately.
 */
package com.instabug.commons.di

import com.instabug.commons.DefaultDetectorsListenersRegistry
import com.instabug.commons.IncidentDetectorsListenersRegistry
import com.instabug.commons.caching.CrashesCacheDir
import com.instabug.commons.caching.SessionCacheDirectory
import com.instabug.commons.configurations.CommonCrashesConfigurationsProvider
import com.instabug.commons.configurations.ConfigurationsProvider
import com.instabug.commons.metadata.CrashMetadataMapper
import com.instabug.commons.metadata.CrashMetadataMapperImpl
import com.instabug.commons.metadata.OnCrashSentCallbackWrapper
import com.instabug.commons.models.Incident
import com.instabug.commons.session.SessionIncident
import com.instabug.commons.session.SessionIncidentCachingHandler
import com.instabug.commons.session.SessionIncidentCachingHandlerImpl
import com.instabug.commons.session.SessionLinker
import com.instabug.commons.session.SessionLinkerImpl
import com.instabug.commons.session.SessionProvider
import com.instabug.commons.snapshot.CaptorsRegistry
import com.instabug.commons.threading.ThreadingLimitsProvider
import com.instabug.commons.threading.ThreadingLimitsProviderImpl
import com.instabug.crash.OnCrashSentCallback
import com.instabug.library.Instabug
import com.instabug.library.SpansCacheDirectory
import com.instabug.library.core.InstabugCore
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.util.LimitConstraintApplier
import com.instabug.library.visualusersteps.ReproCapturingProxy

/**
 * The service locator of the parts every feature shares.
 */
internal object CommonsLocator {

    private val captorsRegistryInstance by lazy { CaptorsRegistry() }
    private val configurationsProviderInstance: ConfigurationsProvider by lazy { CommonCrashesConfigurationsProvider() }
    /**
     * The context is passed as a function, so CrashesCacheDir reads the current application
     * context on each use, not the one at creation.
     */
    private val crashesCacheDirInstance: SessionCacheDirectory by lazy { CrashesCacheDir(Instabug::getApplicationContext) }
    private val detectorsListenersRegistryInstance by lazy { DefaultDetectorsListenersRegistry() }
    private val sessionIncidentCachingHandlerInstance: SessionIncidentCachingHandler by lazy { SessionIncidentCachingHandlerImpl() }
    private val sessionLinkerInstance: SessionLinker by lazy { SessionLinkerImpl(sessionIncidentCachingHandlerInstance) }

    /**
     * Volatile, so a callback set on one thread is seen by the others.
     */
    @Volatile
    private var userCrashMetadataCallback: OnCrashSentCallback? = null

    val crashMetadataMapper: CrashMetadataMapper by lazy { CrashMetadataMapperImpl() }

    val reproProxy: ReproCapturingProxy by lazy { ReproCapturingProxy() }

    val threadingLimitsProvider: ThreadingLimitsProvider by lazy {
        ThreadingLimitsProviderImpl(LimitConstraintApplier())
    }

    fun getCaptorsRegistry(): CaptorsRegistry = captorsRegistryInstance

    fun getConfigurationsProvider(): ConfigurationsProvider = configurationsProviderInstance

    /**
     * Always the wrapper object, never the user's callback itself.
     */
    fun getCrashMetadataCallback(): OnCrashSentCallback = OnCrashSentCallbackWrapper

    fun getUserCrashMetadataCallback(): OnCrashSentCallback? = userCrashMetadataCallback

    fun setUserCrashMetadataCallback(callback: OnCrashSentCallback?) {
        userCrashMetadataCallback = callback
    }

    fun getCrashesCacheDir(): SessionCacheDirectory = crashesCacheDirInstance

    fun getDetectorsListenersRegistry(): IncidentDetectorsListenersRegistry = detectorsListenersRegistryInstance

    /**
     * Not cached here; the core locator is asked on every call.
     */
    fun getReproScreenshotsCacheDir(): SpansCacheDirectory = CoreServiceLocator.getReproScreenshotsCacheDir()

    fun getSessionIncidentCachingHandler(): SessionIncidentCachingHandler = sessionIncidentCachingHandlerInstance

    fun getSessionLinker(): SessionLinker = sessionLinkerInstance

    /**
     * Marks the running session with the snapshot's validation status as one that may have ended
     * in a termination; the terminations migration settles it.
     */
    fun getSessionProvider(): SessionProvider = SessionProvider { _, validationStatus ->
        InstabugCore.getRunningSession()?.id?.let {
            // The lambda's first argument is ignored, and nothing is stored without a running
            // session; the stored incident has no incident id.
            sessionIncidentCachingHandlerInstance.store(SessionIncident(it, null, Incident.Type.Termination, validationStatus))
        }
    }
}
