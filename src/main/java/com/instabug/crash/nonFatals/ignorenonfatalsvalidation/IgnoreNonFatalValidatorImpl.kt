/*
 * Implements the ignore check as a lambda over the rules held by the crash configuration provider.
 * It checks the feature switch first. It then keeps only the rules with valid data and asks
 * whether any one of them passes the message, exception name, app version and fingerprint checks.
 */
package com.instabug.crash.nonFatals.ignorenonfatalsvalidation

import com.instabug.crash.di.CrashesServiceLocator
import com.instabug.library.util.InstabugSDKLogger

/**
 * A non-fatal is ignored only when at least one rule with usable data passes every check. When the
 * feature is unavailable, nothing is ignored.
 */
internal val ignoreNonFatalValidatorImp =
    IgnoreNonFatalValidator { throwable, fingerPrint ->
        when {
            // Checked first, so the rule list is never read while the feature is off.
            !CrashesServiceLocator.crashConfigurationProvider.isIgnoreNonFatalAvailable() -> {
                InstabugSDKLogger.w(
                    "IBG-CR",
                    "Rules are empty,invalid non fatal filtering rules"
                )
                false
            }

            else -> {
                val ignoredNonFatalRules =
                    CrashesServiceLocator.crashConfigurationProvider.getIgnoreNonFatalList()
                // A null rule list becomes an empty list, so any() returns false and the non-fatal
                // is kept.
                val validRules = ignoredNonFatalRules?.filter { it.hasValidData() } ?: emptyList()
                // Example: given rule A with invalid data and rule B with valid data, only B is
                // tested, and B must pass all four checks for the non-fatal to be ignored.
                validRules.any {
                    // && short-circuits, so the remaining checks are skipped once one fails.
                    it.validateMessageWithEmRegex(throwable) &&
                            it.validateExceptionName(throwable) &&
                            it.validateAppVersion() &&
                            it.validateFingerPrint(fingerPrint)
                }
            }
        }
    }
