// Stand-in for the absent host core library: filters telling the core which of its sessions' data is ready to sync.
package com.instabug.library.sessionV3.sync

/** Given session ids, gives those whose data is ready. */
typealias SessionBatchingFilter = (List<String>) -> List<String>

/** Every session is ready. */
val allFilter: SessionBatchingFilter = { sessionsIds -> sessionsIds }

/** No session is ready. */
val noneFilter: SessionBatchingFilter = { _ -> emptyList() }
