/*
 * Builds and hands out the early-crash components: a settings-backed flag store feeds the
 * configurations provider, which the configurations handler updates from parsed JSON and which
 * other parts read. The cache handler, configurations provider and configurations handler are lazy
 * singletons created on first access and shared afterwards. Every other member builds new objects
 * on each call or property read. These new uploaders and jobs all share the single cache handler.
 */
package com.instabug.early_crash.di

import android.app.Application
import android.content.Context
import com.instabug.commons.configurations.ConfigurationsHandler
import com.instabug.commons.di.CommonsLocator
import com.instabug.crash.di.CrashesServiceLocator
import com.instabug.crash.settings.CrashSettings
import com.instabug.early_crash.caching.EarlyCrashCacheHandler
import com.instabug.early_crash.caching.IEarlyCrashCacheHandler
import com.instabug.early_crash.caching.ReportsDirectory
import com.instabug.early_crash.configurations.EarlyCrashesConfigHandler
import com.instabug.early_crash.configurations.EarlyCrashesConfigPersistence
import com.instabug.early_crash.configurations.EarlyCrashesConfigProvider
import com.instabug.early_crash.configurations.IEarlyCrashesConfigProvider
import com.instabug.early_crash.model.EarlyCrash
import com.instabug.early_crash.model.EarlyCrashToJsonMapper
import com.instabug.early_crash.model.EarlyCrashToMetadataMapper
import com.instabug.early_crash.network.ASynchronousSingleEarlyCrashUploader
import com.instabug.early_crash.network.AppStartupEarlyCrashUploaderJob
import com.instabug.early_crash.network.EarlyCrashRequestFactory
import com.instabug.early_crash.network.IEarlyCrashUploaderJob
import com.instabug.early_crash.network.NormalEarlyCrashUploaderJob
import com.instabug.early_crash.network.SingleEarlyCrashUploader
import com.instabug.early_crash.network.SynchronousSingleEarlyCrashUploader
import com.instabug.library.Instabug
import com.instabug.library.factory.ParameterizedFactory
import com.instabug.library.internal.contentprovider.InstabugApplicationProvider
import com.instabug.library.internal.storage.AttachmentManager
import com.instabug.library.map.Mapper
import com.instabug.library.networkv2.NetworkManager
import com.instabug.library.networkv2.request.Request
import com.instabug.library.settings.SettingsManager
import com.instabug.library.util.threading.PoolProvider
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

/**
 * The service locator for early crashes.
 */
internal object EarlyCrashesServiceLocator {
    /**
     * Initialize the early context.
     */
    fun setEarlyContext(context: Context) {
        // Only an Application instance is passed to the provider; if the application context is
        // null or of another type, nothing is initialized.
        context.applicationContext?.let {
            if (it is Application) {
                InstabugApplicationProvider.init(it)
            }
        }
    }

    /**
     * Get the early crash to JSON mapper.
     */
    val earlyCrashToJsonMapper: Mapper<EarlyCrash, JSONObject> get() = EarlyCrashToJsonMapper()

    /**
     * The cache handler for both early crash report and the attachments.
     */
    val cacheHandler: IEarlyCrashCacheHandler by lazy {
        // The factory gets suppliers rather than a resolved context or directory, so both are
        // looked up when the factory invokes them, not when this singleton is created.
        EarlyCrashCacheHandler(
            ReportsDirectory.Factory(
                { Instabug.getApplicationContext() },
                { context -> AttachmentManager.getAttachmentInternalDirectory(context) }
            )
        )
    }

    /**
     * The [IEarlyCrashesConfigProvider] instance.
     */
    val configurationsProvider: IEarlyCrashesConfigProvider by lazy {
        // The application context is read once, on first access. If it is null then, the
        // persistence has no preferences for the rest of the process: reads return false and
        // writes are dropped.
        EarlyCrashesConfigProvider(
            EarlyCrashesConfigPersistence(Instabug.getApplicationContext()),
            CrashesServiceLocator.crashConfigurationProvider
        )
    }

    /**
     * The [ConfigurationsHandler] instance.
     */
    val configurationsHandler: ConfigurationsHandler by lazy {
        // Wraps the shared provider, so a flag parsed from configuration is written through the
        // same persistence that the provider's availability checks read.
        EarlyCrashesConfigHandler(configurationsProvider)
    }

    /**
     * Get the [EarlyCrashRequestFactory] instance.
     */
    private fun getRequestFactory(): ParameterizedFactory<Request, JSONObject> {
        // A new request factory is built on each call.
        return EarlyCrashRequestFactory(SettingsManager.getInstance())
    }

    /**
     * Get the [ExecutorService] instance.
     */
    private fun getNetworkExecutorService(): ExecutorService {
        // Uses the single-thread networking executor registered under "CRASH".
        return PoolProvider.getNetworkingSingleThreadExecutorService("CRASH")
    }

    /**
     * Get the [SingleEarlyCrashUploader] instance.
     */
    private fun getSingleCrashUploader(): SingleEarlyCrashUploader<Runnable> {
        // Each call builds a new synchronous uploader, but each one shares the lazily created
        // cache handler.
        return SynchronousSingleEarlyCrashUploader(
            cacheHandler,
            getRequestFactory(),
            NetworkManager(),
            CrashSettings.getInstance()
        )
    }

    /**
     * Get the asynchronous [SingleEarlyCrashUploader] instance.
     */
    val asynchronousSingleCrashUploader: SingleEarlyCrashUploader<Future<Runnable>> get() {
        // Each read builds a new wrapper that pairs a fresh synchronous uploader with the "CRASH"
        // network executor and yields results as futures.
        return ASynchronousSingleEarlyCrashUploader(
            getSingleCrashUploader(),
            getNetworkExecutorService()
        )
    }

    /**
     * Get the [NormalEarlyCrashUploaderJob] instance.
     */
    val normalEarlyCrashUploaderJob: IEarlyCrashUploaderJob get() {
        // Each read builds a new job; the crash metadata callback is fetched from the commons
        // locator at that moment, not once at startup.
        return NormalEarlyCrashUploaderJob(
            cacheHandler,
            getSingleCrashUploader(),
            getNetworkExecutorService(),
            EarlyCrashToMetadataMapper(),
            CommonsLocator.getCrashMetadataCallback()
        )
    }

    /**
     * Get the [AppStartupEarlyCrashUploaderJob] instance.
     */
    fun getStartupEarlyCrashUploaderJob(): IEarlyCrashUploaderJob {
        // Unlike the normal job, this one gets no metadata mapper or callback; it is given a fixed
        // 3L instead.
        return AppStartupEarlyCrashUploaderJob(
            cacheHandler,
            getSingleCrashUploader(),
            getNetworkExecutorService(),
            3L
        )
    }
}
