/*
 * Runs backup creation and restore while keeping the tracking service and upload workers out of
 * the way. Each operation refuses to start during an active trip, sets the backup flags in
 * AppPrefs, and pauses tracking: either the service confirms by setting the runtime-paused flag,
 * which is polled, or the flag is set directly. It then cancels upload work and waits for it to
 * finish before calling TripLoggerBackup. A finally block clears the flags, resumes the service
 * and re-enqueues periodic uploads. createPreUpdateBackup wraps createBackup with a file in
 * Downloads/TripLogger and can prune older automatic backups.
 */
package dev.eltator.huaweitriplogger

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

object BackupCoordinator {
    /**
     * At POLL_INTERVAL_MS of 100, this allows roughly 100 checks of the paused flag before giving
     * up.
     */
    private const val PAUSE_TIMEOUT_MS = 10_000L
    private const val WORK_STOP_TIMEOUT_MS = 15_000L
    private const val POLL_INTERVAL_MS = 100L
    /**
     * Used both to name automatic backups and to find older ones for deletion, so changing it
     * orphans existing files.
     */
    private const val PRE_UPDATE_PREFIX = "TripLogger-pre-update-"

    class PauseTimeoutException : IllegalStateException("Tracking could not be paused safely")

    class ActiveJourneyException : IllegalStateException("Finish the active journey before creating a backup")

    /**
     * Bails out with ActiveJourneyException before any flag is touched, so an early refusal leaves
     * nothing to undo.
     */
    suspend fun createBackup(context: Context, destination: Uri): TripLoggerBackup.BackupResult = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        val pointStore = PointStore(appContext)
        if (pointStore.hasActiveTrip()) throw ActiveJourneyException()
        val wasTracking = AppPrefs.isTrackingEnabled(appContext)
        /**
         * Clears a leftover paused flag so a stale true cannot satisfy waitForRuntimePause before
         * the service has actually paused.
         */
        AppPrefs.setBackupRuntimePaused(appContext, false)
        AppPrefs.setBackupInProgress(appContext, true)
        try {
            if (wasTracking) {
                requestServiceAction(appContext, TrackingService.ACTION_PAUSE_FOR_BACKUP)
                waitForRuntimePause(appContext)
            } else {
                // With tracking off, no service confirms the pause, so the flag is set here to
                // match the tracking case.
                AppPrefs.setBackupRuntimePaused(appContext, true)
            }
            // Checked again because a trip may have started between the first check and the pause
            // taking effect.
            if (pointStore.hasActiveTrip()) throw ActiveJourneyException()
            stopUploadWork(appContext)
            return@withContext TripLoggerBackup.create(appContext, destination)
        } finally {
            // Runs on success, failure and cancellation alike. The service is resumed only if
            // tracking was on when the backup began.
            AppPrefs.setBackupRuntimePaused(appContext, false)
            AppPrefs.setBackupInProgress(appContext, false)
            if (wasTracking) requestServiceAction(appContext, TrackingService.ACTION_RESUME_AFTER_BACKUP)
            // restorePeriodicUploadWork re-reads the current tracking setting, so uploads come
            // back only if tracking is enabled now.
            restorePeriodicUploadWork(appContext)
        }
    }

    // Writes a timestamped backup into Downloads/TripLogger; a partially written file is removed on failure.
    suspend fun createPreUpdateBackup(context: Context): TripLoggerBackup.BackupResult {
        val appContext = context.applicationContext
        val resolver = appContext.contentResolver
        val timestamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val displayName = "$PRE_UPDATE_PREFIX$timestamp.tlb"
        var destination: Uri? = null
        try {
            // On API 29 and later the entry is inserted with IS_PENDING set to 1, which hides it
            // from other apps until it is cleared after a successful backup.
            destination = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                resolver.insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                        put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream")
                        put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/TripLogger")
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    },
                ) ?: error("Unable to create pre-update backup file")
            } else {
                @Suppress("DEPRECATION")
                val directory = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    "TripLogger",
                )
                if (!directory.exists() && !directory.mkdirs()) error("Unable to create TripLogger backup directory")
                // Before API 29 a plain file URI is handed to createBackup.
                Uri.fromFile(File(directory, displayName))
            }
            // Copied into a val because destination is cleared below to mark the file as kept.
            val target = destination
            val result = createBackup(appContext, target)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                resolver.update(target, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            }
            // The new backup has verified and stays, whatever follows.
            destination = null
            // Runs after destination is null, so if pruning throws, the catch rethrows without
            // deleting the new backup.
            if (!AppPrefs.isKeepPreviousAutoBackupEnabled(appContext)) removePreviousPreUpdateBackups(appContext, target)
            return result
        } catch (exception: Exception) {
            // Non-null only when the failure came before the backup completed. Cleanup errors are
            // swallowed so the original exception is the one rethrown.
            destination?.let { uri ->
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        resolver.delete(uri, null, null)
                    } else {
                        uri.path?.let { File(it).delete() }
                    }
                } catch (_: Exception) {
                }
            }
            throw exception
        }
    }

    // Removes every automatic backup but [kept].
    private fun removePreviousPreUpdateBackups(context: Context, kept: Uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            // Assumes kept is the MediaStore URI from the API 29 branch, whose last path segment
            // is the row id.
            val keptId = ContentUris.parseId(kept)
            val previous = mutableListOf<Uri>()
            // Queries every Downloads row the app can see and filters by name prefix in code.
            // Matches are collected first and deleted only after the cursor is closed.
            context.contentResolver.query(collection, null, null, null, null)?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idColumn)
                    if (id != keptId && cursor.getString(nameColumn).orEmpty().startsWith(PRE_UPDATE_PREFIX)) {
                        previous += ContentUris.withAppendedId(collection, id)
                    }
                }
            }
            previous.forEach { context.contentResolver.delete(it, null, null) }
        } else {
            // Before API 29, prefixed siblings in kept's directory are deleted, compared by File
            // equality.
            val keptFile = File(requireNotNull(kept.path))
            keptFile.parentFile?.listFiles()?.filter { it.name.startsWith(PRE_UPDATE_PREFIX) && it != keptFile }?.forEach { it.delete() }
        }
    }

    /**
     * Verifies the source before any flag or service change, then follows the same pause, stop and
     * finally sequence as createBackup.
     */
    suspend fun restoreBackup(context: Context, source: Uri): TripLoggerBackup.RestoreResult = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        val pointStore = PointStore(appContext)
        if (pointStore.hasActiveTrip()) throw ActiveJourneyException()
        TripLoggerBackup.verify(appContext, source)
        val wasTracking = AppPrefs.isTrackingEnabled(appContext)
        AppPrefs.setBackupRuntimePaused(appContext, false)
        AppPrefs.setBackupInProgress(appContext, true)
        try {
            if (wasTracking) {
                requestServiceAction(appContext, TrackingService.ACTION_PAUSE_FOR_BACKUP)
                waitForRuntimePause(appContext)
            } else {
                AppPrefs.setBackupRuntimePaused(appContext, true)
            }
            if (pointStore.hasActiveTrip()) throw ActiveJourneyException()
            stopUploadWork(appContext)
            return@withContext TripLoggerBackup.restore(appContext, source)
        } finally {
            AppPrefs.setBackupRuntimePaused(appContext, false)
            AppPrefs.setBackupInProgress(appContext, false)
            if (wasTracking) requestServiceAction(appContext, TrackingService.ACTION_RESUME_AFTER_BACKUP)
            restorePeriodicUploadWork(appContext)
        }
    }

    /**
     * withTimeout signals a timeout with TimeoutCancellationException, a CancellationException.
     * Converting it means callers see an ordinary failure rather than a cancellation.
     */
    private suspend fun waitForRuntimePause(context: Context) {
        try {
            withTimeout(PAUSE_TIMEOUT_MS) {
                while (!AppPrefs.isBackupRuntimePaused(context)) delay(POLL_INTERVAL_MS)
            }
        } catch (_: TimeoutCancellationException) {
            throw PauseTimeoutException()
        }
    }

    /**
     * Cancels both unique works and then polls until every WorkInfo reports a finished state. An
     * empty list passes immediately because all() is true on no elements.
     */
    private suspend fun stopUploadWork(context: Context) {
        val workManager = WorkManager.getInstance(context)
        workManager.cancelUniqueWork(UploadWorker.WORK_NAME_NOW)
        workManager.cancelUniqueWork(UploadWorker.WORK_NAME_PERIODIC)
        try {
            withTimeout(WORK_STOP_TIMEOUT_MS) {
                while (true) {
                    // get() blocks the thread, which the callers run on Dispatchers.IO.
                    val infos = workManager.getWorkInfosForUniqueWork(UploadWorker.WORK_NAME_NOW).get() +
                        workManager.getWorkInfosForUniqueWork(UploadWorker.WORK_NAME_PERIODIC).get()
                    if (infos.all { it.state.isFinished }) return@withTimeout
                    delay(POLL_INTERVAL_MS)
                }
            }
        } catch (_: TimeoutCancellationException) {
            // Surfaces as an IllegalStateException, so the caller's finally still restores flags
            // and work.
            error("Upload activity could not be stopped safely")
        }
    }

    private fun restorePeriodicUploadWork(context: Context) {
        if (!AppPrefs.isTrackingEnabled(context)) return
        // 15 minutes is WorkManager's minimum periodic interval. The work also requires a
        // connected network.
        val periodic = PeriodicWorkRequestBuilder<UploadWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(UploadWorker.WORK_NAME_PERIODIC, ExistingPeriodicWorkPolicy.KEEP, periodic)
    }

    private fun requestServiceAction(context: Context, action: String) {
        val intent = Intent(context, TrackingService::class.java).setAction(action)
        // Resume uses startForegroundService, which obliges the service to call startForeground
        // promptly. Pause goes through startService.
        if (action == TrackingService.ACTION_RESUME_AFTER_BACKUP) context.startForegroundService(intent) else context.startService(intent)
    }
}
