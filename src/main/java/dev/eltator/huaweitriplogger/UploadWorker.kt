/*
 * Runs as a background job that sends stored location points to a Traccar server one at a time and
 * records the outcome as a status in AppPrefs. The job ends with success when a backup is in
 * progress, when upload is disabled, when no URL is set, or when no points are left. It ends with
 * retry on the first point that fails or on any exception.
 */
package dev.eltator.huaweitriplogger

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class UploadWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // The job returns success here, not retry, so a running backup ends this run without a
        // retry being scheduled.
        if (AppPrefs.isBackupInProgress(applicationContext)) {
            return Result.success()
        }
        val store = PointStore(applicationContext)
        val uploader = TraccarUploader()

        if (!AppPrefs.isTraccarEnabled(applicationContext)) {
            AppPrefs.setLastUploadStatus(applicationContext, "DISABLED", "Traccar upload disabled")
            return Result.success()
        }

        // The URL is trimmed before the blank check, so a URL made only of spaces counts as not
        // configured.
        val baseUrl = AppPrefs.getServerUrl(applicationContext).trim()

        if (baseUrl.isBlank()) {
            AppPrefs.setLastUploadStatus(applicationContext, "DISABLED", "Traccar upload URL not configured")
            return Result.success()
        }

        val deviceId = AppPrefs.getDeviceId(applicationContext)

        try {
            var uploadedCount = 0
            // Each pass asks the store again for up to 100 pending points. The loop ends only when
            // that query comes back empty or a point fails.
            while (true) {
                val pending = store.getPending(100)
                if (pending.isEmpty()) {
                    AppPrefs.setLastUploadStatus(
                        applicationContext,
                        "OK",
                        if (uploadedCount == 0) "No pending points" else "Uploaded $uploadedCount point(s)"
                    )
                    return Result.success()
                }

                for (point in pending) {
                    val ok = uploader.uploadPoint(baseUrl, deviceId, point)
                    // Points are sent in order and the run stops at the first failure. Points
                    // already marked uploaded stay marked, and the retry starts again from the
                    // failed point.
                    if (!ok) {
                        AppPrefs.setLastUploadStatus(
                            applicationContext,
                            "FAILED",
                            "Upload failed at point ${point.id}"
                        )
                        return Result.retry()
                    }
                    // A point is marked only after the server accepts it. If marking throws, the
                    // point can be sent again on a later run.
                    store.markUploaded(point.id)
                    uploadedCount++
                }
            }
        } catch (e: Exception) {
            // An exception from the store or the uploader lands here, and its message (or a
            // default text) is saved as the ERROR status.
            e.printStackTrace()
            AppPrefs.setLastUploadStatus(
                applicationContext,
                "ERROR",
                e.message ?: "Unknown upload error"
            )
            return Result.retry()
        }
    }

    companion object {
        /**
         * These are the unique work names, one for a run started now and one for the periodic run.
         */
        const val WORK_NAME_NOW = "upload-worker-now"
        const val WORK_NAME_PERIODIC = "upload-worker-periodic"
    }
}
