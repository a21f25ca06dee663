/*
 * Asks LicenceClient for a grace extension on the IO dispatcher and reflects the
 * GraceExtensionResult in shared Compose state. On success the returned entitlement replaces the
 * current one with a fixed confirmation message. Every failure kind only shows its message and
 * sets the error flag, keeping the old entitlement.
 */
package dev.eltator.huaweitriplogger

import android.content.Context
import androidx.compose.runtime.MutableState
import dev.eltator.huaweitriplogger.EntitlementVerifier.VerifiedEntitlement
import dev.eltator.huaweitriplogger.LicenceClient.GraceExtensionResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runGraceExtension(
    context: Context,
    entitlement: MutableState<VerifiedEntitlement?>,
    statusMessage: MutableState<String>,
    statusIsError: MutableState<Boolean>,
    extendingGrace: MutableState<Boolean>,
) {
    when (val result = withContext(Dispatchers.IO) { LicenceClient.requestGraceExtension(context) }) {
        is GraceExtensionResult.Success -> {
            // Replaces the whole entitlement rather than editing its expiry in place, so observers
            // see a new value.
            entitlement.value = result.entitlement
            statusMessage.value = "Extra 7-day grace period applied."
            statusIsError.value = false
        }
        is GraceExtensionResult.Rejected -> { statusMessage.value = result.message; statusIsError.value = true }
        is GraceExtensionResult.NetworkError -> { statusMessage.value = result.message; statusIsError.value = true }
        is GraceExtensionResult.ServerError -> { statusMessage.value = result.message; statusIsError.value = true }
        is GraceExtensionResult.InvalidResponse -> { statusMessage.value = result.message; statusIsError.value = true }
    }
    // Clears the in-progress flag once any branch has set the status.
    extendingGrace.value = false
}
