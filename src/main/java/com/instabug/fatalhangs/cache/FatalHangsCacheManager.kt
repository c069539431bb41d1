/*
 * Declares storage for fatal hangs: add, read all, delete one by id, or clear all. Each method
 * takes a nullable context.
 */
package com.instabug.fatalhangs.cache

import android.content.Context
import com.instabug.fatalhangs.model.FatalHang

internal interface FatalHangsCacheManager {
    fun insert(fatalHang: FatalHang, context: Context?)

    /** Every cached hang, oldest first. */
    fun retrieveAll(context: Context?): List<FatalHang>

    fun delete(id: String, context: Context?)

    fun deleteAll(context: Context?)
}
