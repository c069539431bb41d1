/*
 * Uses a content provider's onCreate as an early start hook. The setup steps run in a fixed order,
 * and every data method is a no-op.
 */
package com.instabug.early_crash

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import com.instabug.crash.InstabugUncaughtExceptionHandler
import com.instabug.early_crash.di.EarlyCrashesServiceLocator

/**
 * Started by Android before the app, so crashes are captured before the SDK is built: it gives
 * the early context, installs the uncaught-exception handler and uploads the most recent cached
 * early crash.
 */
class EarlyCrashesStartProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        // With no context, nothing is set up and false is returned.
        val ctx = context ?: return false
        // Stored first, so the locator already holds a context when the handler is installed and
        // the job runs.
        EarlyCrashesServiceLocator.setEarlyContext(ctx)
        InstabugUncaughtExceptionHandler.install()
        // The upload runs only when early crashes are enabled; the handler is installed either
        // way.
        if (EarlyCrashesServiceLocator.configurationsProvider.isEarlyCrashesEnabled()) {
            // The locator returns the job, and the second call runs it right away, inside
            // onCreate.
            EarlyCrashesServiceLocator.getStartupEarlyCrashUploaderJob()()
        }
        return true
    }

    /**
     * No data is served: queries return null, and writes change 0 rows.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0
}
