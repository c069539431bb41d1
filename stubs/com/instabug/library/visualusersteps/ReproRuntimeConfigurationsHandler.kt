// Stand-in for the absent host core library: takes the repro modes the core sends at run time.
package com.instabug.library.visualusersteps

interface ReproRuntimeConfigurationsHandler {
    /** Repro modes per feature (repro proxy auth id to mode); a handler that needs none keeps this default. */
    fun handle(modesMap: Map<Int, Int>) {}
}
