/*
 * Verifies a backup on the IO dispatcher and stages its Uri and verification result for
 * restoreBackupAction. It then shows the confirmation prompt, or clears the staging if
 * verification fails.
 */
package dev.eltator.huaweitriplogger

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun verifyAndStageRestore(
    uri: Uri,
    context: Context,
    pendingRestoreUri: MutableState<Uri?>,
    pendingRestoreVerification: MutableState<TripLoggerBackup.VerificationResult?>,
    restoreConfirmVisible: MutableState<Boolean>,
    restoreStatus: MutableState<String>,
    restoreRunning: MutableState<Boolean>,
) {
    try {
        val verification = withContext(Dispatchers.IO) {
            TripLoggerBackup.verify(context, uri)
        }
        // Staging happens only after verify returns, so a failed check never leaves a Uri ready to
        // restore.
        pendingRestoreUri.value = uri
        pendingRestoreVerification.value = verification
        restoreConfirmVisible.value = true
        restoreStatus.value = "Backup verified and ready to restore."
    } catch (e: Exception) {
        restoreStatus.value = "Restore failed: ${e.message ?: e.javaClass.simpleName}"
        // Clears any earlier staging so that an older backup cannot be confirmed.
        pendingRestoreUri.value = null
        pendingRestoreVerification.value = null
        restoreConfirmVisible.value = false
    } finally {
        restoreRunning.value = false
    }
}
