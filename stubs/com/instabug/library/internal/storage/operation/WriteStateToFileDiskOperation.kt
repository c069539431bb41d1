// Stand-in for the absent host core library: writes a state's JSON to a file.
package com.instabug.library.internal.storage.operation

import android.net.Uri
import java.io.File

class WriteStateToFileDiskOperation(private val file: File, private val stateJson: String) {
    /** Writes the file (creating its parent folders) and returns its file:// uri. */
    fun execute(): Uri {
        file.parentFile?.mkdirs()
        file.writeText(stateJson)
        return Uri.fromFile(file)
    }
}
