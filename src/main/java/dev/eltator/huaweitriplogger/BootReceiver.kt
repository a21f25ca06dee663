/*
 * Restarts the tracking foreground service after a normal or locked boot, or after the app package
 * is replaced. It does so only when TrackingLifecyclePolicy approves, based on three stored flags:
 * tracking enabled, explicitly exited, and backup in progress.
 */
package dev.eltator.huaweitriplogger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A null action returns at once, and any other action matches no branch, so nothing
        // happens.
        when (intent.action ?: return) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                if (TrackingLifecyclePolicy.shouldRecoverRuntime(
                        AppPrefs.isTrackingEnabled(context),
                        AppPrefs.isExplicitlyExited(context),
                        AppPrefs.isBackupInProgress(context)
                    )
                ) {
                    val serviceIntent = Intent(context, TrackingService::class.java).apply { action = TrackingService.ACTION_START }
                    // The service is started from a background broadcast, so it goes through
                    // startForegroundService with ACTION_START as its action.
                    context.startForegroundService(serviceIntent)
                }
            }
        }
    }
}
