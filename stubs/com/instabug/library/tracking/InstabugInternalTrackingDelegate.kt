// Stand-in for the absent host core library: the core's tracker of the app's activities.
package com.instabug.library.tracking

class InstabugInternalTrackingDelegate private constructor() {
    companion object {
        private val instance = InstabugInternalTrackingDelegate()

        fun getInstance(): InstabugInternalTrackingDelegate = instance
    }
}
