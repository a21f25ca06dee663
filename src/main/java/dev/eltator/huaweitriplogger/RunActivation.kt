/*
 * Activates a licence from an entered code on the IO dispatcher and maps the ActivationResult onto
 * Compose state holders. On success it stores the verified entitlement and clears the code. Each
 * of the four failure kinds sets the error flag and shows the result's own message, leaving the
 * entitlement and code untouched.
 */
package dev.eltator.huaweitriplogger

import android.content.Context
import androidx.compose.runtime.MutableState
import dev.eltator.huaweitriplogger.EntitlementVerifier.VerifiedEntitlement
import dev.eltator.huaweitriplogger.LicenceClient.ActivationResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runActivation(
    context: Context,
    code: String,
    statusIsError: MutableState<Boolean>,
    entitlement: MutableState<VerifiedEntitlement?>,
    claimCode: MutableState<String>,
    statusMessage: MutableState<String>,
    activating: MutableState<Boolean>,
) {
    // withContext resumes on the caller's context after the IO work, so the state writes below
    // happen there.
    when (val result = withContext(Dispatchers.IO) { activateLicence(context, code) }) {
        is ActivationResult.Success -> {
            statusIsError.value = false
            entitlement.value = result.entitlement
            claimCode.value = ""
            statusMessage.value = "Licence activated."
        }
        is ActivationResult.Rejected -> {
            statusIsError.value = true
            statusMessage.value = result.message
        }
        is ActivationResult.NetworkError -> {
            statusIsError.value = true
            statusMessage.value = result.message
        }
        is ActivationResult.ServerError -> {
            statusIsError.value = true
            statusMessage.value = result.message
        }
        is ActivationResult.InvalidResponse -> {
            statusIsError.value = true
            statusMessage.value = result.message
        }
    }
    // Runs after whichever branch matched, so the busy flag clears on success and failure alike.
    activating.value = false
}
