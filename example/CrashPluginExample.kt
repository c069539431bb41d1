/*
 * Runs the crash plug-in end to end under Robolectric. The backend is started, and the core is
 * given an application, an app token, the backend's base URL and a running session before the
 * plug-in is created. The plug-in then goes through init, start and wake and is sent a features
 * response. After that a thread dies from an uncaught exception, and what arrived and what was
 * stored are printed before everything is shut down in reverse order.
 */
import android.database.sqlite.SQLiteDatabase
import backend.BackendStandIn
import com.instabug.library.Instabug
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.core.plugin.Plugin
import com.instabug.library.model.v3Session.IBGInMemorySession
import com.instabug.library.settings.SettingsManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Does the host's part: sets the stand-in core up, loads the plug-in by name, drives it, lets a
 * thread crash, then prints what the backend received and what the plug-in stored.
 */
@RunWith(RobolectricTestRunner::class)
class CrashPluginExample {

    @Test
    fun run() {
        val backend = BackendStandIn().apply { start() }
        val app = RuntimeEnvironment.getApplication()
        Instabug.setApplicationContext(app)
        Instabug.setBuilt(true)
        SettingsManager.getInstance().appToken = "example-app-token"
        SettingsManager.getInstance().baseUrl = backend.baseUrl
        InstabugCore.runningSession = IBGInMemorySession("example-session")

        // The plug-in is loaded by class name through its no-argument constructor, so only the
        // Plugin interface is used here; a missing class throws ClassNotFoundException.
        val plugin = Class.forName("com.instabug.crash.CrashPlugin").getConstructor().newInstance() as Plugin
        plugin.init(app)
        plugin.start(app)
        plugin.wake()
        plugin.handleSDKCoreEvent(
            IBGSdkCoreEvent.FeaturesFetched("""{"crashes":{"crash_reporting":true,"metadata_callback":true}}""")
        )

        // join returns only after the thread has died, and the uncaught-exception handler runs on
        // that dying thread, so the handler's work on that thread has finished before the prints
        // below.
        Thread { throw IllegalStateException("Example crash") }.apply { start() }.join()

        println("Backend received:")
        backend.received.forEach { println("  ${it.method} ${it.path} token=${it.appToken} ${it.body.take(200)}...") }
        println("Plug-in stored:")
        // Opens, read-only, the same crashes.db file that CrashesDatabase creates, so the rows can
        // be printed without going through the plug-in.
        SQLiteDatabase.openDatabase(app.getDatabasePath("crashes.db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT crash_id, crash_state, temporary_server_token FROM crashes_table", null).use {
                while (it.moveToNext()) println("  crash ${it.getString(0)} state=${it.getString(1)} token=${it.getString(2)}")
            }
        }
        plugin.sleep()
        plugin.stop()
        backend.stop()
    }
}
