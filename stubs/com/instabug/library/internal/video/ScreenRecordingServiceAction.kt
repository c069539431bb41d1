// Stand-in for the absent host core library: actions for the screen recording service.
package com.instabug.library.internal.video

class ScreenRecordingServiceAction {
    enum class CustomeActions {
        STOP_DELETE
    }
}
