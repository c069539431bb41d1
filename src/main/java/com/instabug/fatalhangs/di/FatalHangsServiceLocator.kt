/*
 * Supplies the fatal-hang feature's collaborators from one place. Platform-wide objects come from
 * Instabug, PoolProvider and CommonsLocator, and some helpers are built fresh on each call. The
 * cache and sync managers sit in a map of weak references: one instance is reused while something
 * else holds it, and a new one is made after it is collected. The configuration provider and
 * handler are lazy singletons that live as long as this object.
 */
package com.instabug.fatalhangs.di

import android.content.Context
import com.instabug.commons.configurations.ConfigurationsHandler
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.session.SessionLinker
import com.instabug.fatalhangs.IBGFatalHangDetector
import com.instabug.fatalhangs.cache.FatalHangsCacheManager
import com.instabug.fatalhangs.cache.FatalHangsCacheManagerImpl
import com.instabug.fatalhangs.configuration.FatalHangsConfigurationHandlerImpl
import com.instabug.fatalhangs.configuration.FatalHangsConfigurationProvider
import com.instabug.fatalhangs.configuration.FatalHangsConfigurationProviderImpl
import com.instabug.fatalhangs.model.FatalHang
import com.instabug.fatalhangs.sync.FatalHangsSyncManager
import com.instabug.fatalhangs.sync.FatalHangsSyncManagerImpl
import com.instabug.library.Instabug
import com.instabug.library.SpansCacheDirectory
import com.instabug.library.networkv2.NetworkManager
import com.instabug.library.tracking.InstabugInternalTrackingDelegate
import com.instabug.library.util.threading.PoolProvider
import com.instabug.library.visualusersteps.ReproConfigurationsProvider
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.ThreadPoolExecutor

internal object FatalHangsServiceLocator {

    // Weakly held instances keyed by their interface's class name
    private val objectsMap = mutableMapOf<String, WeakReference<Any>>()

    /**
     * Returns null both for a key never stored and for a referent already collected; the stale
     * entry stays until saveInMap overwrites it.
     */
    private fun getIfAvailable(key: String): Any? = objectsMap[key]?.get()

    private fun saveInMap(key: String, value: Any) {
        objectsMap[key] = WeakReference(value)
    }

    /**
     * The return type is nullable, so callers must handle a missing application context.
     */
    fun getContext(): Context? = Instabug.getApplicationContext()

    fun getIOExecutor(): ThreadPoolExecutor? = PoolProvider.getInstance().getIOExecutor()

    /**
     * Builds a new detector on every call; the callback receives each FatalHang the detector
     * passes to it.
     */
    fun getFatalHangDetectorThread(callback: (FatalHang) -> Unit): Thread =
        IBGFatalHangDetector(callback)

    @Synchronized
    fun getFatalHangsCacheManager(): FatalHangsCacheManager {
        // Each interface gives its own key string, so the two cached managers never overwrite each
        // other.
        val key = FatalHangsCacheManager::class.toString()
        // The safe cast returns null on a type mismatch, which falls through to creating a fresh
        // implementation. Only a weak reference is kept, so a caller must hold the result to keep
        // it shared.
        return (getIfAvailable(key) as? FatalHangsCacheManager) ?: FatalHangsCacheManagerImpl().also {
            saveInMap(key, it)
        }
    }

    @Synchronized
    fun getFatalHangsSyncManager(): FatalHangsSyncManager {
        val key = FatalHangsSyncManager::class.toString()
        return (getIfAvailable(key) as? FatalHangsSyncManager) ?: FatalHangsSyncManagerImpl().also {
            saveInMap(key, it)
        }
    }

    fun getTrackingDelegate(): InstabugInternalTrackingDelegate {
        return InstabugInternalTrackingDelegate.getInstance()
    }

    fun getStoreLimit() = 100

    /**
     * No caching here: each call returns a separate NetworkManager.
     */
    fun getNetworkManager(): NetworkManager = NetworkManager()

    fun getFileFromPath(path: String) = File(path)

    fun getFatalHangsConfigurationProvider(): FatalHangsConfigurationProvider {
        return fatalHangsConfigurationProvider
    }

    /**
     * The JVM name keeps this getter from clashing with the public function of the same name.
     */
    @get:JvmName("fatalHangsConfigurationProviderInstance")
    private val fatalHangsConfigurationProvider : FatalHangsConfigurationProvider by lazy {
        FatalHangsConfigurationProviderImpl()
    }

    fun getFatalHangsConfigurationHandler(): ConfigurationsHandler {
        return fatalHangsConfigurationHandler
    }

    @get:JvmName("fatalHangsConfigurationHandlerInstance")
    private val fatalHangsConfigurationHandler : ConfigurationsHandler by lazy {
        FatalHangsConfigurationHandlerImpl()
    }

    /**
     * Returns the same lazy provider instance, typed as ReproConfigurationsProvider.
     */
    fun getReproConfigurationsProvider(): ReproConfigurationsProvider = getFatalHangsConfigurationProvider()

    fun getReproScreenshotsCacheDir(): SpansCacheDirectory = CommonsLocator.getReproScreenshotsCacheDir()

    fun getSessionLinker(): SessionLinker = CommonsLocator.getSessionLinker()
}
