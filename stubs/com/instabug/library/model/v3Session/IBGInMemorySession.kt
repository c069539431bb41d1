// Stand-in for the absent host core library: a running session.
package com.instabug.library.model.v3Session

class IBGInMemorySession(val id: String)
