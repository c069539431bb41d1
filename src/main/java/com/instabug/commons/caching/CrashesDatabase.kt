/*
 * Opens crashes.db through one cached SQLiteOpenHelper, which is replaced when the application
 * context changes, and creates all five tables when the file is first made. Each access to
 * database hands out a new SQLiteDatabaseWrapper over the helper's writable database. mapRows and
 * string are the cursor helpers that the table helpers use to read rows.
 */
package com.instabug.commons.caching

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.instabug.library.Instabug
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper

/**
 * The plug-in's own database, "crashes.db" in the application's context; every table is made
 * here.
 */
internal object CrashesDatabase {

    private var context: Context? = null
    private var openHelper: SQLiteOpenHelper? = null

    /**
     * Opened on the current application context; a new context opens its own database.
     */
    val database: SQLiteDatabaseWrapper
        @Synchronized get() {
            // Without an application context, requireNotNull throws IllegalArgumentException.
            val ctx = requireNotNull(Instabug.getApplicationContext()) { "No application context" }
            // Compares by identity, so only the very same context object reuses the helper.
            val helper = openHelper?.takeIf { context === ctx } ?: OpenHelper(ctx).also {
                context = ctx
                openHelper = it
            }
            return SQLiteDatabaseWrapper(helper.writableDatabase)
        }

    private class OpenHelper(ctx: Context) : SQLiteOpenHelper(ctx, "crashes.db", null, 1) {
        /**
         * onCreate runs only for a new file and onUpgrade does nothing, so a table change here
         * does not alter an existing crashes.db.
         */
        override fun onCreate(db: SQLiteDatabase) = TABLES.forEach(db::execSQL)

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    private val TABLES = listOf(
        "CREATE TABLE IF NOT EXISTS crashes_table (crash_id TEXT PRIMARY KEY, crash_message TEXT, " +
            "threads_details TEXT, crash_state TEXT, temporary_server_token TEXT, handled INTEGER, " +
            "state_uri TEXT, session_id TEXT)",
        "CREATE TABLE IF NOT EXISTS anr_table (anr_id TEXT PRIMARY KEY, main_thread_data TEXT, " +
            "threads_details TEXT, state_uri TEXT, anr_state INTEGER, anr_version TEXT, session_id TEXT, " +
            "temporary_server_token TEXT, incident_type TEXT)",
        "CREATE TABLE IF NOT EXISTS fatal_hangs_table (id TEXT PRIMARY KEY, main_thread_data TEXT, " +
            "threads_details TEXT, state TEXT, session_id TEXT, created_at INTEGER)",
        "CREATE TABLE IF NOT EXISTS terminations_table (id INTEGER PRIMARY KEY, uuid TEXT, session_id TEXT, " +
            "state_uri TEXT, temporary_server_token TEXT, incident_state INTEGER)",
        "CREATE TABLE IF NOT EXISTS session_incident (session_id TEXT, incident_id TEXT, " +
            "incident_type TEXT, validation_status INTEGER, created_at INTEGER)"
    )
}

/**
 * Maps every row of the cursor, then closes it.
 */
internal fun <T> Cursor.mapRows(map: (Cursor) -> T): List<T> = use {
    // The sequence yields the same cursor moved forward, so map must read the row at once; toList
    // finishes inside use, before the close.
    generateSequence { if (moveToNext()) this else null }.map(map).toList()
}

/**
 * Throws if the column is missing; SQL NULL gives null.
 */
internal fun Cursor.string(column: String): String? = getString(getColumnIndexOrThrow(column))
