/*
 * Passes the activation code to LicenceClient.activate and returns its result.
 */
package dev.eltator.huaweitriplogger

import android.content.Context

internal suspend fun activateLicence(
    context: Context,
    code: String,
): LicenceClient.ActivationResult = LicenceClient.activate(context, code)
