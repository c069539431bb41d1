// Stand-in for the absent host core library: the events the core sends to its plug-ins.
package com.instabug.library.core.eventbus.coreeventbus

abstract class IBGSdkCoreEvent {
    /** The network became available. */
    object NetworkActivated : IBGSdkCoreEvent()

    /** The features response (JSON text) was fetched from the backend. */
    class FeaturesFetched(val response: String) : IBGSdkCoreEvent()

    /** The core's feature states changed. */
    open class Features : IBGSdkCoreEvent() {
        object Updated : Features()
    }

    /** Repro modes per feature (repro proxy auth id to mode). */
    class ReproState(val modesMap: Map<Int, Int>) : IBGSdkCoreEvent()
}
