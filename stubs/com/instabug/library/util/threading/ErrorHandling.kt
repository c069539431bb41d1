// Stand-in for the absent host core library: logs a throwable caught in background work, reports an OutOfMemoryError.
package com.instabug.library.util.threading

import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.util.InstabugSDKLogger

fun defensiveLog(throwable: Throwable) {
    InstabugSDKLogger.e("IBG-Core", "Error in background work: ${throwable.message}", throwable)
}

fun reportOOM(error: OutOfMemoryError) {
    IBGDiagnostics.reportNonFatal(error, "OOM in background work: ${error.message}")
}
