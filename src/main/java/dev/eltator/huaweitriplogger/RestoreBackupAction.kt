/*
 * Restores from a Uri staged by verifyAndStageRestore and writes the outcome to restoreStatus. In
 * every case it clears the running flag and the staged values.
 */
package dev.eltator.huaweitriplogger

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun restoreBackupAction(
    context: Context,
    restoreUri: Uri,
    restoreStatus: MutableState<String>,
    restoreRunning: MutableState<Boolean>,
    pendingRestoreUri: MutableState<Uri?>,
    pendingRestoreVerification: MutableState<TripLoggerBackup.VerificationResult?>,
) {
    try {
        val restored = BackupCoordinator.restoreBackup(context, restoreUri)
        restoreStatus.value = "Restore verified: ${restored.tripCount} journeys, ${restored.pointCount} GPS points."
    } catch (e: BackupCoordinator.ActiveJourneyException) {
        restoreStatus.value = "Finish the active journey before restoring a backup."
    } catch (e: Exception) {
        restoreStatus.value = "Restore failed: ${e.message ?: e.javaClass.simpleName}"
    } finally {
        restoreRunning.value = false
        // Staged values are dropped even on failure, so a new restore must be verified again
        // before it can run.
        pendingRestoreUri.value = null
        pendingRestoreVerification.value = null
    }
}
