/*
 * Asks LicenceClient to recover the licence on the IO dispatcher and maps the RecoveryResult onto
 * Compose state. Success installs the recovered entitlement with a fixed message. Each failure
 * shows the result's message with the error flag set and leaves the entitlement as it was.
 */
package dev.eltator.huaweitriplogger

import android.content.Context
import androidx.compose.runtime.MutableState
import dev.eltator.huaweitriplogger.EntitlementVerifier.VerifiedEntitlement
import dev.eltator.huaweitriplogger.LicenceClient.RecoveryResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runRecovery(
    context: Context,
    entitlement: MutableState<VerifiedEntitlement?>,
    statusMessage: MutableState<String>,
    statusIsError: MutableState<Boolean>,
    recovering: MutableState<Boolean>,
) {
    // The when covers all five result kinds, with four failures handled identically.
    when (val result = withContext(Dispatchers.IO) { LicenceClient.recover(context) }) {
        is RecoveryResult.Success -> {
            entitlement.value = result.entitlement
            statusMessage.value = "Licence recovered."
            statusIsError.value = false
        }
        is RecoveryResult.Rejected -> { statusMessage.value = result.message; statusIsError.value = true }
        is RecoveryResult.NetworkError -> { statusMessage.value = result.message; statusIsError.value = true }
        is RecoveryResult.ServerError -> { statusMessage.value = result.message; statusIsError.value = true }
        is RecoveryResult.InvalidResponse -> { statusMessage.value = result.message; statusIsError.value = true }
    }
    // Set last, after the status fields, for every result branch.
    recovering.value = false
}
