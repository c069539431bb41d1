// Stand-in for the absent host core library: one feature's data for a session (e.g. "cd" for crashes).
package com.instabug.library.model.v3Session

import org.json.JSONObject

class IBGSessionData(val featureKey: String, val featureData: JSONObject)
