// Stand-in for the absent host core library: wraps a real SQLite database.
package com.instabug.library.internal.storage.cache.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

class SQLiteDatabaseWrapper(val database: SQLiteDatabase) {
    fun query(
        table: String,
        columns: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        groupBy: String?,
        having: String?,
        orderBy: String?
    ): Cursor? = database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy)

    fun insert(table: String, nullColumnHack: String?, values: ContentValues): Long =
        database.insert(table, nullColumnHack, values)

    fun update(table: String, values: ContentValues, whereClause: String?, whereArgs: Array<String>?): Int =
        database.update(table, values, whereClause, whereArgs)

    fun delete(table: String, whereClause: String?, whereArgs: Array<String>?): Int =
        database.delete(table, whereClause, whereArgs)

    fun execSQL(sql: String) {
        database.execSQL(sql)
    }
}
