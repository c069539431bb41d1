// Stand-in for the absent host core library: the base type of a job that syncs data with the backend.
package com.instabug.library

abstract class InstabugNetworkJob {
    abstract fun start()
}
