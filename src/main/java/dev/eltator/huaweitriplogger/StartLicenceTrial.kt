/*
 * Requests a Pro trial on the IO dispatcher and reports the outcome through Compose states,
 * storing the entitlement only on success. The starting-trial flag is cleared once a result has
 * been handled.
 */
package dev.eltator.huaweitriplogger

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun startLicenceTrial(
    context: Context,
    licenceStatusIsError: MutableState<Boolean>,
    verifiedEntitlement: MutableState<EntitlementVerifier.VerifiedEntitlement?>,
    licenceStatusMessage: MutableState<String>,
    startingTrial: MutableState<Boolean>
) {
    // withContext suspends until requestProTrial returns on IO, then resumes on the caller's
    // dispatcher to write the states.
    when (val result = withContext(Dispatchers.IO) { requestProTrial(context) }) {
        is LicenceClient.TrialResult.Success -> {
            licenceStatusIsError.value = false
            verifiedEntitlement.value = result.entitlement
            licenceStatusMessage.value = "10-day Pro trial started."
        }

        is LicenceClient.TrialResult.Rejected -> {
            // Failure branches keep any previously verified entitlement and show the result's own
            // message.
            licenceStatusIsError.value = true
            licenceStatusMessage.value = result.message
        }

        is LicenceClient.TrialResult.NetworkError -> {
            licenceStatusIsError.value = true
            licenceStatusMessage.value = result.message
        }

        is LicenceClient.TrialResult.ServerError -> {
            licenceStatusIsError.value = true
            licenceStatusMessage.value = result.message
        }

        is LicenceClient.TrialResult.InvalidResponse -> {
            licenceStatusIsError.value = true
            licenceStatusMessage.value = result.message
        }
    }

    startingTrial.value = false
}
