/*
 * Turns an early crash into report JSON. The state's early items are copied in first, then
 * reported_at, title and threads_details are added when present, and handled is always set to
 * false. Because JSONObject.put replaces existing keys, these later keys win over same-named state
 * items.
 */
package com.instabug.early_crash.model

import com.instabug.library.map.Mapper
import com.instabug.library.model.State
import org.json.JSONObject

class EarlyCrashToJsonMapper : Mapper<EarlyCrash, JSONObject> {
    private fun JSONObject.fillFromState(state: State) {
        for (stateItem in state.earlyStateItems) {
            fillWithStateItem(stateItem)
        }
    }

    /**
     * Skips an item whose key or value is null, so no null value is put into the JSON.
     */
    private fun <T> JSONObject.fillWithStateItem(stateItem: State.StateItem<T>) {
        val key = stateItem.key
        val value = stateItem.value
        if (key != null && value != null) {
            this.put(key, value)
        }
    }

    override fun map(from: EarlyCrash): JSONObject {
        val json = JSONObject()

        from.state?.run {
            json.fillFromState(this)
        }

        // The crash id stands in as the report time only when the state has none.
        from.id.takeIf { (from.state?.reportedAt ?: 0L) == 0L }?.let {
            // With no state, or with reportedAt 0, and id 42, reported_at becomes 42. With
            // reportedAt 9, nothing is written here.
            json.put("reported_at", it)
        }

        from.message?.let {
            json.put("title", it)
        }

        from.threadsDetails?.let {
            json.put("threads_details", it)
        }

        json.put("handled", false)

        return json
    }
}
