// Stand-in for the absent host core library: a file attached to a report.
package com.instabug.library.model

import android.net.Uri

class Attachment(val uri: Uri?, val type: Type, var isEncrypted: Boolean) {
    enum class Type {
        MAIN_SCREENSHOT,
        ATTACHMENT_FILE,
        VISUAL_USER_STEPS,
        STATE
    }
}
