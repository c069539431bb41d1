// Stand-in for the absent host core library: a cache directory of captured spans (e.g. repro screenshots), one folder per span.
package com.instabug.library

import java.io.File

interface SpansCacheDirectory {
    /** The folder of one span (e.g. a session id); it may not exist. */
    fun getSpanDirectory(spanId: String): File?
}
