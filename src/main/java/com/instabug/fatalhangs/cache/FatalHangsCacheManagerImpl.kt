/*
 * Stores fatal hangs as rows of one table, with one column per field plus a creation time. insert
 * adds a row and then trims the table to the store limit. retrieveAll rebuilds the hangs in
 * creation order, and delete and deleteAll remove rows by id or all at once. Every operation goes
 * through CrashesDatabase.database inside runCatching.
 */
package com.instabug.fatalhangs.cache

import android.content.ContentValues
import android.content.Context
import com.instabug.commons.caching.CrashesDatabase
import com.instabug.commons.caching.mapRows
import com.instabug.commons.caching.string
import com.instabug.commons.logging.getOrReportError
import com.instabug.commons.logging.runOrReportError
import com.instabug.fatalhangs.di.FatalHangsServiceLocator
import com.instabug.fatalhangs.model.FatalHang
import com.instabug.library.model.State

/**
 * Keeps fatal hangs in "fatal_hangs_table" of the plug-in's database (opened on the application
 * context, so [Context] arguments are not needed). Failures are reported, never thrown.
 */
internal class FatalHangsCacheManagerImpl : FatalHangsCacheManager {

    /**
     * Stores the hang, then drops the oldest rows beyond the store limit.
     */
    override fun insert(fatalHang: FatalHang, context: Context?) {
        runCatching {
            val values = ContentValues().apply {
                put(COLUMN_ID, fatalHang.id)
                put(COLUMN_MAIN_THREAD_DATA, fatalHang.mainThreadData)
                put(COLUMN_THREADS_DETAILS, fatalHang.threadsDetails)
                // A null state stores a null column, which retrieveAll reads back as a null state.
                put(COLUMN_STATE, fatalHang.state?.toJson())
                put(COLUMN_SESSION_ID, fatalHang.sessionId)
                // Stamped at insert time rather than taken from the hang; it orders both the trim
                // below and retrieveAll.
                put(COLUMN_CREATED_AT, System.currentTimeMillis())
            }
            val database = CrashesDatabase.database
            database.insert(TABLE, null, values)
            // Deletes every row after the newest N, where N is the store limit; in SQLite, LIMIT
            // -1 means no limit. Example: with a limit of 100 and 103 rows, the newest 100 are
            // kept and 3 are deleted. rowid breaks ties between rows with equal created_at.
            database.delete(
                TABLE,
                "rowid IN (SELECT rowid FROM $TABLE ORDER BY $COLUMN_CREATED_AT DESC, rowid DESC LIMIT -1 OFFSET ?)",
                arrayOf(FatalHangsServiceLocator.getStoreLimit().toString())
            )
        }.runOrReportError("Couldn't cache fatal hang")
    }

    /**
     * A read failure is reported and yields an empty list.
     */
    override fun retrieveAll(context: Context?): List<FatalHang> = runCatching {
        // Sorted ascending by created_at and then rowid, so oldest first; a null cursor gives an
        // empty list. Null text columns become empty strings, except state and session id, which
        // stay null.
        CrashesDatabase.database.query(TABLE, null, null, null, null, null, "$COLUMN_CREATED_AT, rowid")
            ?.mapRows { row ->
                FatalHang(
                    mainThreadData = row.string(COLUMN_MAIN_THREAD_DATA).orEmpty(),
                    threadsDetails = row.string(COLUMN_THREADS_DETAILS).orEmpty(),
                    state = row.string(COLUMN_STATE)?.let { State.fromJson(it) },
                    sessionId = row.string(COLUMN_SESSION_ID),
                    id = row.string(COLUMN_ID).orEmpty()
                )
            }.orEmpty()
    }.getOrReportError(emptyList(), "Couldn't read cached fatal hangs")

    override fun delete(id: String, context: Context?) {
        // Removes only rows whose id matches; an unknown id deletes nothing.
        runCatching { CrashesDatabase.database.delete(TABLE, "$COLUMN_ID = ?", arrayOf(id)) }
            .runOrReportError("Couldn't delete fatal hang")
    }

    override fun deleteAll(context: Context?) {
        // A null where clause deletes every row.
        runCatching { CrashesDatabase.database.delete(TABLE, null, null) }
            .runOrReportError("Couldn't delete fatal hangs")
    }

    private companion object {
        /**
         * Column names shared by insert, the trim query and retrieveAll; renaming one requires
         * changing it in all three.
         */
        const val TABLE = "fatal_hangs_table"
        const val COLUMN_ID = "id"
        const val COLUMN_MAIN_THREAD_DATA = "main_thread_data"
        const val COLUMN_THREADS_DETAILS = "threads_details"
        const val COLUMN_STATE = "state"
        const val COLUMN_SESSION_ID = "session_id"
        const val COLUMN_CREATED_AT = "created_at"
    }
}
