/*
 * Shows the Pro licence state and four licence actions: activate with a claim code, start a trial,
 * recover and extend grace. The verified entitlement is loaded once, off the main thread. Each
 * action sets its own running flag and launches a suspend helper that gets the entitlement,
 * message and flag states. Any running flag disables all four buttons, so only one action runs at
 * a time.
 */
package dev.eltator.huaweitriplogger

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun LicenceSection(activity: MainActivity) {
    val scope = rememberCoroutineScope()
    // Null both before the first load finishes and when the store has no licence, so both show as
    // no licence.
    val entitlement = remember { mutableStateOf<EntitlementVerifier.VerifiedEntitlement?>(null) }
    val claimCode = remember { mutableStateOf("") }
    val statusMessage = remember { mutableStateOf("") }
    val statusIsError = remember { mutableStateOf(false) }
    val activating = remember { mutableStateOf(false) }
    val startingTrial = remember { mutableStateOf(false) }
    val recovering = remember { mutableStateOf(false) }
    val extendingGrace = remember { mutableStateOf(false) }
    // The value is derived again on every recomposition from the four flags. It is never stored.
    val busy = activating.value || startingTrial.value || recovering.value || extendingGrace.value
    // The effect is keyed on Unit, so the load runs once each time the section enters the
    // composition, on the IO dispatcher.
    LaunchedEffect(Unit) {
        entitlement.value = withContext(Dispatchers.IO) { LicenceStore.loadVerified(activity) }
    }

    SectionTitle("Licence")
    val current = entitlement.value
    // The access state is worked out against LicenceStore's effective licence at composition time.
    // The expiry part is added only when expiresAt is set.
    Text(
        if (current == null) "No Pro licence on this device."
        else "Licence: ${current.licenceType}, ${current.accessState(LicenceStore.effectiveLicenceNow(activity))}" +
            (current.expiresAt?.let { ", expires $it" } ?: "")
    )
    SettingField("Claim code", claimCode.value) { claimCode.value = it }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The flag is set before launch, so all four buttons disable at once, before the coroutine
        // runs.
        Button(enabled = !busy, onClick = {
            activating.value = true
            scope.launch {
                // The claim code is read when the coroutine starts, not at the moment of the tap.
                runActivation(activity, claimCode.value, statusIsError, entitlement, claimCode, statusMessage, activating)
            }
        }) { Text("Activate") }
        OutlinedButton(enabled = !busy, onClick = {
            startingTrial.value = true
            scope.launch { startLicenceTrial(activity, statusIsError, entitlement, statusMessage, startingTrial) }
        }) { Text("Start trial") }
        OutlinedButton(enabled = !busy, onClick = {
            recovering.value = true
            scope.launch { runRecovery(activity, entitlement, statusMessage, statusIsError, recovering) }
        }) { Text("Recover licence") }
        OutlinedButton(enabled = !busy, onClick = {
            extendingGrace.value = true
            scope.launch { runGraceExtension(activity, entitlement, statusMessage, statusIsError, extendingGrace) }
        }) { Text("Extend grace") }
    }
    // Error messages use the theme's error colour and all others onSurface. An empty message hides
    // the line.
    if (statusMessage.value.isNotEmpty()) {
        Text(
            statusMessage.value,
            color = if (statusIsError.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
        )
    }
}
