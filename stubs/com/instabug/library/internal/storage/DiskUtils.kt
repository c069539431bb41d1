// Stand-in for the absent host core library: runs disk operations.
package com.instabug.library.internal.storage

import android.content.Context
import com.instabug.library.internal.storage.operation.WriteStateToFileDiskOperation

class DiskUtils private constructor() {
    /** Gives the operation back, ready to execute(). */
    fun writeOperation(operation: WriteStateToFileDiskOperation): WriteStateToFileDiskOperation = operation

    companion object {
        fun with(context: Context): DiskUtils = DiskUtils()
    }
}
