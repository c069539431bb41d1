/*
 * Tests the rules that mark a non-fatal as ignored by passing non-fatal JSON, and optionally
 * fingerprint JSON, to the service locator's validator. Rules reach the validator in one of two
 * ways: through a features response given to the started plugin, or directly through the
 * configuration provider. The three-argument helper installs one rule before asking. State carries
 * over between calls in a test: a rule or an availability flag set earlier stays in effect until
 * it is set again.
 */
package com.instabug.crash.nonFatals

import com.instabug.PluginTest
import com.instabug.crash.configurations.CrashConfigurationProviderImpl
import com.instabug.crash.configurations.utilities.handleIgnoreNonFatalJsonResponse
import com.instabug.crash.di.CrashesServiceLocator
import com.instabug.crash.models.IgnoredNonFatal
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class IgnoredNonFatalsTest : PluginTest() {
    /**
     * This is a getter, so each use reads whichever provider the locator holds at that moment.
     */
    private val provider get() = CrashesServiceLocator.crashConfigurationProvider

    /**
     * A null fingerprint is passed on as null instead of being parsed, so the validator sees no
     * fingerprint at all.
     */
    private fun ignored(nonFatal: String, fingerPrint: String? = null) =
        CrashesServiceLocator.ignoreNonFatalValidator.isIgnored(JSONObject(nonFatal), fingerPrint?.let(::JSONObject))

    private fun ignored(rule: IgnoredNonFatal, nonFatal: String, fingerPrint: String? = null): Boolean {
        // The rule is still installed after this call returns, so later plain ignored(...) calls
        // in the same test still see it.
        provider.setIgnoreNonFatalList(listOf(rule))
        return ignored(nonFatal, fingerPrint)
    }

    @Test
    fun featuresRulesIgnoreMatchingNonFatalAndSurviveNewProvider() {
        // The response holds two rules: one matching by exception name, and one matching by
        // message regex limited to app version 9.9. trimMargin strips the leading whitespace and
        // "|" of the second line, leaving one valid JSON object.
        startPlugin().features(
            """{"crashes":{"ignored_non_fatals":[{"en":"java.lang.IllegalStateException"},
            |{"em_regex":"^timed out","app_versions":["9.9"]}]}}""".trimMargin()
        )
        assertTrue(ignored("""{"e_name":"java.lang.IllegalStateException","e_message":"boom"}"""))
        // The name differs from the first rule, and the message "boom" fails the second rule's
        // "^timed out" regex, so neither rule matches.
        assertFalse(ignored("""{"e_name":"java.io.IOException","e_message":"boom"}"""))
        // A freshly built provider returns the same two rules, so the list is kept outside any
        // single provider instance. A rule sent without app_versions comes back with an empty
        // list.
        assertEquals(
            listOf(
                IgnoredNonFatal("java.lang.IllegalStateException", appVersions = emptyList()),
                IgnoredNonFatal(emRegex = "^timed out", appVersions = listOf("9.9"))
            ),
            CrashConfigurationProviderImpl().getIgnoreNonFatalList()
        )
    }

    @Test
    fun noRulesOrNonFatalsUnavailableIgnoreNothing() {
        val nonFatal = """{"e_name":"E"}"""
        // With no rule set, nothing is ignored.
        assertFalse(ignored(nonFatal))
        provider.setNonFatalReportingAvailable(false)
        // With non-fatal reporting off, even a rule whose name equals e_name E ignores nothing.
        assertFalse(ignored(IgnoredNonFatal(en = "E"), nonFatal))
        provider.setNonFatalReportingAvailable(true)
        // The rule installed while reporting was off is still in place, so once reporting is back
        // on the same non-fatal is ignored.
        assertTrue(ignored(nonFatal))
    }

    @Test
    fun eachCheckOfARule() {
        val any = """{"e_name":"X","e_message":"a b"}"""
        // an empty regex or name passes
        assertTrue(ignored(IgnoredNonFatal("", "", gs = "abc"), any, """{"length":3,"original":"abc"}"""))
        // the nested error's message and name come before e_message and e_name, unless empty
        val nested = """{"error":{"message":"inner","name":"In"},"e_message":"outer","e_name":"Out"}"""
        // The regex is matched against the nested message "inner", so a pattern anchored at both
        // ends still matches.
        assertTrue(ignored(IgnoredNonFatal(emRegex = "^inner$"), nested))
        // e_message "outer" is not consulted while the nested message is non-empty.
        assertFalse(ignored(IgnoredNonFatal(emRegex = "outer"), nested))
        // Names follow the same order: the nested name "In" is used.
        assertTrue(ignored(IgnoredNonFatal(en = "In"), nested))
        // The outer e_name "Out" is ignored because a nested name exists.
        assertFalse(ignored(IgnoredNonFatal(en = "Out"), nested))
        // An empty nested message falls back to e_message, which the anchored "^outer$" matches.
        assertTrue(ignored(IgnoredNonFatal(emRegex = "^outer$"), """{"error":{"message":""},"e_message":"outer"}"""))
        // app version listed or not
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "2.0"
        // The shadowed package now reports versionName 2.0, which this list contains.
        assertTrue(ignored(IgnoredNonFatal(appVersions = listOf("1.0", "2.0")), any))
        // The rule has no other check, yet it fails only because 2.0 is not listed.
        assertFalse(ignored(IgnoredNonFatal(appVersions = listOf("1.0")), any))
        // a fingerprint shorter than 40 must equal the rule's, a longer one must contain it
        val gs = IgnoredNonFatal(gs = "abc")
        // The length field, not the string's real length, picks the check: 39 means exact
        // equality, and "xabcx" is not "abc".
        assertFalse(ignored(gs, any, """{"length":39,"original":"xabcx"}"""))
        // A length of 40 switches the check to containment, which "xabcx" passes.
        assertTrue(ignored(gs, any, """{"length":40,"original":"xabcx"}"""))
        // A rule that names a fingerprint fails when none is given.
        assertFalse(ignored(gs, any))
        // a rule with only blank data is unusable, though its checks pass
        assertFalse(ignored(IgnoredNonFatal(" ", " ", gs = " "), """{"e_name":" ","e_message":" "}""", """{"length":1,"original":" "}"""))
    }

    @Test
    fun malformedRulesGiveNull() {
        // The rule object is cut off after "en":, so the JSON cannot parse and the handler returns
        // null instead of throwing.
        assertNull(handleIgnoreNonFatalJsonResponse("""{"crashes":{"ignored_non_fatals":[{"en":}]}}"""))
    }
}
