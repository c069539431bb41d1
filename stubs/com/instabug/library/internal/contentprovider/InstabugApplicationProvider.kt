// Stand-in for the absent host core library: keeps the Application handed over at early start.
package com.instabug.library.internal.contentprovider

import android.app.Application

object InstabugApplicationProvider {
    @Volatile
    private var application: Application? = null

    fun init(application: Application) {
        this.application = application
    }

    fun getApplication(): Application? = application
}
