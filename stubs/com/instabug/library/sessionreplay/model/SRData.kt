// Stand-in for the absent host core library: the type of a session's replay data.
package com.instabug.library.sessionreplay.model

interface SRData
