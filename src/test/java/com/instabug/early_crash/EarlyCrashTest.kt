/*
 * Tests the early-crash path. Crashes thrown on a background thread before the SDK is built are
 * stored in the early-crash cache. They are sent at once when immediate metadata sync is on;
 * otherwise they wait until the plugin starts. Each test begins (notBuilt) with an empty cache,
 * the SDK marked not built and early crashes available. clear afterwards drops the sent callback,
 * empties the cache and turns early crashes off. startWith sets the built flag and the early-crash
 * setting before starting the plugin; that start is what uploads, trims or clears the stored
 * crashes.
 */
package com.instabug.early_crash

import com.instabug.PluginTest
import com.instabug.crash.di.CrashesServiceLocator
import com.instabug.crash.models.CrashMetadata
import com.instabug.crash.setOnCrashSentCallback
import com.instabug.early_crash.di.EarlyCrashesServiceLocator
import com.instabug.early_crash.threading.ExecutionMode
import com.instabug.library.Instabug
import com.instabug.library.featuresflags.di.FeaturesFlagServiceLocator
import com.instabug.library.settings.SettingsManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import java.util.concurrent.CopyOnWriteArrayList

class EarlyCrashTest : PluginTest() {
    /**
     * Captured once when the test instance is built, so every test uses this same handler.
     */
    private val cache = EarlyCrashesServiceLocator.cacheHandler
    /**
     * This is a getter, so each read lists the ids afresh.
     */
    private val ids get() = cache.getIds(ExecutionMode.immediate)

    @Before
    fun notBuilt() {
        cache.clearAll(ExecutionMode.immediate)
        Instabug.setBuilt(false)
        EarlyCrashesServiceLocator.configurationsProvider.setEarlyCrashesAvailable(true)
    }

    @After
    fun clear() {
        // Drops any sent-crash callback a test installed, so it cannot fire in later tests.
        setOnCrashSentCallback(null)
        cache.clearAll(ExecutionMode.immediate)
        EarlyCrashesServiceLocator.configurationsProvider.setEarlyCrashesAvailable(false)
    }

    private fun immediateSync(on: Boolean) {
        CrashesServiceLocator.crashConfigurationProvider.isMetadataImmediateSyncAvailable = on
    }

    /**
     * Robolectric's create() runs the provider's onCreate, as app start would.
     */
    private fun earlyStart() = Robolectric.buildContentProvider(EarlyCrashesStartProvider::class.java).create()

    /**
     * The exception escapes on a new thread, and join waits for that thread to end. Its
     * uncaught-exception handling therefore finishes before the test continues.
     */
    private fun crash(message: String) = Thread { throw IllegalStateException(message) }.apply { start() }.join()

    private fun startWith(early: Boolean) {
        Instabug.setBuilt(true)
        EarlyCrashesServiceLocator.configurationsProvider.setEarlyCrashesAvailable(early)
        startPlugin()
    }

    @Test
    fun `an early crash is saved, then uploaded at once or by the start`() {
        // Only the start provider runs; the plugin is not started, so the crash stays cached.
        earlyStart()
        crash("early-1")
        // single() fails the test unless exactly one crash was stored.
        val kept = ids.single()
        with(cache.get(kept, ExecutionMode.immediate)!!) {
            assertTrue(getString("title").contains("early-1"))
            // The stored thread details mark the crashing thread.
            assertTrue(getString("threads_details").contains("isCrashing"))
            // An early crash is stored as unhandled.
            assertFalse(getBoolean("handled"))
        }
        // Nothing is uploaded while immediate sync is off.
        assertTrue(backend.received.isEmpty())

        immediateSync(true)
        crash("early-2")
        // With immediate sync on, the second crash is uploaded right away.
        assertTrue(backend.received.single().body.contains("early-2"))
        // The cache still holds only the first crash; the uploaded one was not added.
        assertEquals(listOf(kept), ids)

        // The callback may run off the test thread, and eventually polls this list, hence a
        // thread-safe list.
        val sent = CopyOnWriteArrayList<CrashMetadata>()
        setOnCrashSentCallback { sent += it }
        CrashesServiceLocator.crashConfigurationProvider.isCrashMetaDataCallbackEnabled = true
        // Starting with early crashes on uploads the cached crash, empties the cache and reports
        // its metadata to the callback.
        startWith(early = true)
        eventually { ids.isEmpty() && sent.isNotEmpty() }
        assertTrue(backend.received.last().body.contains("early-1"))
        // The metadata's codeLine carries the crash message.
        assertEquals("early-1", sent.single().codeLine)
    }

    @Test
    fun `the feature off at start clears the cache`() {
        // Saved directly, without any crash.
        cache.save(1L, JSONObject())
        // With early crashes off at start, the stored entry is deleted instead of sent.
        startWith(early = false)
        eventually { ids.isEmpty() }
        assertTrue(backend.received.isEmpty())
    }

    @Test
    fun `the start keeps the newest 100`() {
        (1000L..1101L).forEach { cache.save(it, JSONObject()) }
        // With no token nothing is sent, so only the trimming is observed.
        SettingsManager.getInstance().appToken = null
        startWith(early = true)
        eventually { ids.size == 100 }
        // The 102 ids 1000 to 1101 are cut to 100: the two smallest, 1000 and 1001, go.
        assertEquals((1002..1101).map { "$it" }.toSet(), ids.toSet())
    }

    @Test
    fun `no token sends nothing, a rate-limited answer deletes and holds back`() {
        immediateSync(true)
        // No token means the crash is cached but not sent, even with immediate sync on.
        SettingsManager.getInstance().appToken = null
        crash("tokenless")
        assertEquals(1, ids.size)
        assertTrue(backend.received.isEmpty())

        cache.clearAll(ExecutionMode.immediate)
        SettingsManager.getInstance().appToken = "app-token"
        // Every answer is now 429 with a 60-second period.
        backend.rateLimitFor(60)
        crash("limited-1")
        crash("limited-2")
        // Only the first crash reaches the server; after the 429 the second is held back.
        assertEquals(1, backend.received.size)
        // Neither crash is left cached: the limited one is deleted and the held-back one is not
        // stored.
        assertTrue(ids.isEmpty())
    }

    @Test
    fun `feature-flag modes shape the payload`() {
        val flags = FeaturesFlagServiceLocator.getFeaturesFlagsConfigsProvider()
        // Each mode caches one crash carrying flag a=1 and experiment e, then lets earlyStart
        // upload it.
        listOf(0, 2, 1).forEach { mode ->
            flags.mode = mode
            // Keying the entry by mode gives each pass its own entry.
            cache.save(mode.toLong(), JSONObject("""{"ff":[{"key":"a","value":"1"}],"experiments":["e"]}"""))
            earlyStart()
            val body = JSONObject(backend.received.last().body)
            // Only mode 1 keeps the ff array in the payload.
            assertEquals(mode == 1, body.has("ff"))
            // Mode 2 appends the flag to experiments as "a:1" after "e"; modes 0 and 1 leave
            // experiments as ["e"].
            val experiments = if (mode == 2) """["e","a:1"]""" else """["e"]"""
            assertEquals(JSONArray(experiments).toString(), body.getJSONArray("experiments").toString())
        }
        // Each upload removed its entry, so the cache ends empty.
        assertTrue(ids.isEmpty())
    }
}
