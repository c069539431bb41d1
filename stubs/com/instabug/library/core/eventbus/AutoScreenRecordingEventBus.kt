// Stand-in for the absent host core library: the bus that carries actions to the auto screen recorder.
package com.instabug.library.core.eventbus

import com.instabug.library.internal.video.ScreenRecordingServiceAction
import java.util.Collections

class AutoScreenRecordingEventBus private constructor() {
    /** Every action posted, in order (the recorder is the host's; here the bus keeps what it carried). */
    val posted: MutableList<ScreenRecordingServiceAction.CustomeActions> =
        Collections.synchronizedList(mutableListOf())

    fun post(action: ScreenRecordingServiceAction.CustomeActions) {
        posted.add(action)
    }

    companion object {
        private val instance = AutoScreenRecordingEventBus()

        fun getInstance(): AutoScreenRecordingEventBus = instance
    }
}
