/*
 * Creates a backup at the given Uri and reports the outcome through Compose state as a verified
 * summary, an active-journey refusal or a failure message.
 */
package dev.eltator.huaweitriplogger

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun createBackupAction(
    context: Context,
    uri: Uri,
    backupStatus: MutableState<String>,
    backupRunning: MutableState<Boolean>,
) {
    try {
        val summary = BackupCoordinator.createBackup(context, uri)
        backupStatus.value = "Backup verified: ${summary.tripCount} journeys, ${summary.pointCount} GPS points."
    } catch (e: BackupCoordinator.ActiveJourneyException) {
        backupStatus.value = "Finish the active journey before creating a backup."
    } catch (e: Exception) {
        backupStatus.value = "Backup failed: ${e.message ?: e.javaClass.simpleName}"
    } finally {
        // This is reset on success and on every caught error, so the running flag is never left
        // set.
        backupRunning.value = false
    }
}
