// Stand-in for the absent host core library: holds the app Context and the enabled/built state the host sets.
package com.instabug.library

import android.content.Context
import com.instabug.library.internal.contentprovider.InstabugApplicationProvider

object Instabug {
    @Volatile
    private var context: Context? = null

    @Volatile
    private var enabled: Boolean = true

    @Volatile
    private var built: Boolean = false

    /**
     * The context set by the host, else the Application given to InstabugApplicationProvider.
     */
    fun getApplicationContext(): Context? = context ?: InstabugApplicationProvider.getApplication()

    fun setApplicationContext(context: Context?) {
        this.context = context
    }

    fun isEnabled(): Boolean = enabled

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun isBuilt(): Boolean = built

    fun setBuilt(built: Boolean) {
        this.built = built
    }
}
