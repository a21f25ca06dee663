/*
 * Shows the backup and restore controls, two backup switches and a developer update check.
 * Creating a backup runs from the system save picker into a coroutine. Restoring takes more steps:
 * the open picker, then a verification that fills the pending state, then a confirmation dialog
 * showing the counts, then the restore, then a settings reload. The remembered states are handed
 * to those suspend helpers, and the buttons read them to disable themselves while work runs.
 */
package dev.eltator.huaweitriplogger

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
internal fun BackupSection(activity: MainActivity) {
    // Coroutines started from this scope are cancelled when the section leaves the composition.
    val scope = rememberCoroutineScope()
    val backupStatus = remember { mutableStateOf("") }
    val backupRunning = remember { mutableStateOf(false) }
    val restoreStatus = remember { mutableStateOf("") }
    val restoreRunning = remember { mutableStateOf(false) }
    // The pending URI and verification are handed to verifyAndStageRestore. The dialog shows only
    // when both are set and restoreConfirmVisible is true.
    val pendingRestoreUri = remember { mutableStateOf<Uri?>(null) }
    val pendingRestoreVerification = remember { mutableStateOf<TripLoggerBackup.VerificationResult?>(null) }
    val restoreConfirmVisible = remember { mutableStateOf(false) }
    val developerUpdateChecking = remember { mutableStateOf(false) }

    // The callback gets null when the user cancels the picker. Nothing changes then, and the
    // button stays enabled.
    val createLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        if (uri != null) {
            // The flag is set before the coroutine starts, so the button is disabled at once and
            // cannot start a second backup.
            backupRunning.value = true
            backupStatus.value = "Creating backup..."
            scope.launch { createBackupAction(activity, uri, backupStatus, backupRunning) }
        }
    }
    val openLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // The restore button stays disabled through verification, not only during the restore
            // itself.
            restoreRunning.value = true
            scope.launch {
                verifyAndStageRestore(
                    uri, activity, pendingRestoreUri, pendingRestoreVerification,
                    restoreConfirmVisible, restoreStatus, restoreRunning
                )
            }
        }
    }

    SectionTitle("Export & backup")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Locale.US keeps the stamp in ASCII digits whatever the device locale. The pattern gives
        // eight digits, a dash and six digits, which sort in time order.
        Button(enabled = !backupRunning.value, onClick = {
            val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
            createLauncher.launch("TripLogger-$stamp.tlb")
        }) { Text("Create backup") }
        // Any MIME type is offered, and nothing here filters on the .tlb name.
        OutlinedButton(enabled = !restoreRunning.value, onClick = { openLauncher.launch(arrayOf("*/*")) }) {
            Text("Restore backup")
        }
    }
    // An empty string hides the line, so an empty status means there is nothing to show.
    if (backupStatus.value.isNotEmpty()) Text(backupStatus.value)
    if (restoreStatus.value.isNotEmpty()) Text(restoreStatus.value)
    // The switch keeps its own state from its first composition. This section lies outside the
    // settingsVersion key in SettingsTab, so a restore does not reseed it.
    SettingSwitch("Automatic pre-update backup", AppPrefs.isAutoPreUpdateBackupEnabled(activity)) {
        AppPrefs.setAutoPreUpdateBackupEnabled(activity, it)
    }
    SettingSwitch("Keep previous automatic backup", AppPrefs.isKeepPreviousAutoBackupEnabled(activity)) {
        AppPrefs.setKeepPreviousAutoBackupEnabled(activity, it)
    }
    // The flag disables the button until checkForDeveloperUpdate, which receives the state,
    // changes it.
    OutlinedButton(enabled = !developerUpdateChecking.value, onClick = {
        developerUpdateChecking.value = true
        val versionCode = activity.packageManager.getPackageInfo(activity.packageName, 0).longVersionCode
        // The check shows toasts, which need the main thread.
        scope.launch(Dispatchers.Main) { checkForDeveloperUpdate(versionCode, activity, developerUpdateChecking) }
    }) { Text("Check for developer update") }

    // The values are copied to locals so that the null checks smart-cast them for the dialog.
    val verification = pendingRestoreVerification.value
    val restoreUri = pendingRestoreUri.value
    if (restoreConfirmVisible.value && verification != null && restoreUri != null) {
        // Dismissing or cancelling only hides the dialog. The staged URI and verification stay in
        // state.
        AlertDialog(
            onDismissRequest = { restoreConfirmVisible.value = false },
            title = { Text("Restore backup?") },
            text = {
                Text(
                    "The backup holds ${verification.tripCount} journeys and ${verification.pointCount} GPS points. " +
                        "Restoring replaces the journeys and settings on this phone."
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    restoreConfirmVisible.value = false
                    restoreRunning.value = true
                    scope.launch {
                        // reloadSettings runs only after this call returns. It bumps
                        // settingsVersion, which rebuilds the keyed Settings sections from the
                        // restored store.
                        restoreBackupAction(
                            activity, restoreUri, restoreStatus, restoreRunning,
                            pendingRestoreUri, pendingRestoreVerification
                        )
                        activity.reloadSettings()
                    }
                }) { Text("Restore now") }
            },
            dismissButton = { TextButton(onClick = { restoreConfirmVisible.value = false }) { Text("Cancel") } }
        )
    }
}
