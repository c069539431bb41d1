/*
 * Shapes a saved State before it is reported: user attributes become a string map, and repro steps
 * and screenshots are kept only when that feature's repro flags allow it.
 */
package com.instabug.commons.utils

import com.instabug.commons.di.CommonsLocator
import com.instabug.library.SpansCacheDirectory
import com.instabug.library.model.State
import org.json.JSONObject
import java.io.File

/**
 * userAttributes holds a JSON object whose values are turned into strings. For example,
 * {"plan":"pro","seats":3} gives plan=pro and seats=3, and malformed JSON throws JSONException.
 */
fun State.toUserAttributesMap(): Map<String, String>? = userAttributes?.let { attributes ->
    val json = JSONObject(attributes)
    json.keys().asSequence().associateWith { json.get(it).toString() }
}

/**
 * The stand-in host keeps no screenshot analytics, so there is nothing to add to the state.
 */
fun State.updateScreenShotAnalytics() = Unit

/**
 * The stand-in host's logs hub holds no data, so there is nothing to add to the state.
 */
fun State?.modifyWithHubData() = Unit

/**
 * Drops the repro steps when the feature of [reproProxyAuthId] doesn't capture them.
 */
fun State?.dropReproStepsIfNeeded(reproProxyAuthId: Int) {
    // Steps are dropped unless the first flag is exactly true, so an unknown feature id also drops
    // them.
    if (this != null && CommonsLocator.reproProxy.states[reproProxyAuthId]?.first != true) visualUserSteps = null
}

/**
 * The session's repro screenshots, when the feature of [reproProxyAuthId] captures them.
 */
fun State.getScreenshotsDir(spansDir: SpansCacheDirectory, reproProxyAuthId: Int): File? =
    sessionId?.takeIf { CommonsLocator.reproProxy.states[reproProxyAuthId]?.second == true }
        ?.let { spansDir.getSpanDirectory(it) }
        ?.takeIf(File::exists)
