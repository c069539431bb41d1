package com.instabug.crash

import com.instabug.library.core.plugin.Plugin

/**
 * loads the NDK plugin reflectively
 */
fun loadNDKPlugin(): Plugin {
    // Throws ClassNotFoundException when the NDK module is absent; needs a public no-arg
    // constructor.
    return Class.forName("com.instabug.ndkcrash.NDKCrashPlugin")
        .getConstructor()
        .newInstance() as Plugin
}
