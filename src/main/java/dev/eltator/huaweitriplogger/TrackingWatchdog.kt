/*
 * A periodic WorkManager job that checks whether GPS updates have stopped arriving during an
 * active trip. When they have, it logs the gap, raises an alarm-style notification and asks
 * TrackingService to recover location. It reads heartbeat and session-start times from the
 * tracking_health preferences, and it acts only when tracking is enabled, not explicitly exited,
 * no backup is running and a trip is open. Each return yields Result.success(), so a skipped check
 * is not retried.
 */
package dev.eltator.huaweitriplogger

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters

class TrackingWatchdog(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        if (!TrackingLifecyclePolicy.shouldRecoverRuntime(
                AppPrefs.isTrackingEnabled(applicationContext),
                AppPrefs.isExplicitlyExited(applicationContext),
                AppPrefs.isBackupInProgress(applicationContext)
            )) return Result.success()

        val hasActiveTrip = try {
            // If the point store cannot be opened or queried, the check is skipped and no recovery
            // is triggered.
            PointStore(applicationContext).use { it.hasActiveTrip() }
        } catch (_: Exception) {
            return Result.success()
        }
        if (!hasActiveTrip) return Result.success()

        val prefs = applicationContext.getSharedPreferences("tracking_health", Context.MODE_PRIVATE)
        val lastLocationMs = prefs.getLong("last_location_callback", 0L)
        val now = System.currentTimeMillis()
        val trackingStartedMs = prefs.getLong("tracking_session_started", 0L)
        // With neither a heartbeat nor a recorded session start there is nothing to measure
        // against, so no action is taken.
        if (lastLocationMs == 0L && trackingStartedMs <= 0L) return Result.success()
        // Grace period: with no heartbeat yet, a session started 2 minutes ago is left alone,
        // while one started 4 minutes ago falls through and is treated as stale.
        if (lastLocationMs == 0L && now - trackingStartedMs <= INITIAL_FIX_GRACE_MS) return Result.success()

        // A heartbeat 200 s old exceeds the 180 s limit and counts as stale, while one 120 s old
        // does not.
        val stale = if (lastLocationMs > 0L) now - lastLocationMs > STALE_AFTER_MS else true
        if (!stale) {
            return Result.success()
        }

        DiagnosticLog.warning(
            applicationContext,
            "WATCHDOG",
            if (lastLocationMs == 0L) "GPS heartbeat missing; recovery requested"
            else "GPS heartbeat stale for ${(now - lastLocationMs) / 1000}s; recovery requested"
        )
        // Stores the recovery time and increments a running count, and apply writes the change
        // asynchronously.
        prefs.edit()
            .putLong("last_watchdog_recovery", now)
            .putInt("watchdog_recovery_count", prefs.getInt("watchdog_recovery_count", 0) + 1)
            .apply()
        showWarning(lastLocationMs)
        val intent = Intent(applicationContext, TrackingService::class.java)
            .setAction(TrackingService.ACTION_RECOVER_LOCATION)
        applicationContext.startForegroundService(intent)
        return Result.success()
    }

    private fun showWarning(lastLocationMs: Long) {
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .build()
        // Android keeps a channel's sound and vibration settings once it is created, so creating
        // it again here changes nothing for an existing CHANNEL_ID, and new settings need a new
        // ID.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Tracking watchdog",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Audible warnings when Trip Logger tracking is interrupted"
            enableVibration(true)
            vibrationPattern = longArrayOf(0, 500, 250, 500, 250, 1000)
            setSound(alarmSound, attributes)
        }
        manager.createNotificationChannel(channel)
        val text = if (lastLocationMs == 0L) {
            "Tracking was enabled but no GPS heartbeat was found. Recovery attempted."
        } else {
            "No GPS heartbeat for ${(System.currentTimeMillis() - lastLocationMs) / 1000}s. Tracking recovery attempted."
        }
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("TRACKING INTERRUPTED")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
            .setAutoCancel(true)
            .build()
        // A fixed ID replaces any earlier watchdog warning instead of stacking a new one.
        manager.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        const val WORK_NAME = "tracking-watchdog"
        private const val CHANNEL_ID = "tracking_watchdog_alarm_v2"
        private const val NOTIFICATION_ID = 2001
        private const val INITIAL_FIX_GRACE_MS = 3 * 60_000L
        private const val STALE_AFTER_MS = 3 * 60_000L
    }
}
