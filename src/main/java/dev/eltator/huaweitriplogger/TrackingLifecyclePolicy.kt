package dev.eltator.huaweitriplogger

/**
 * Small pure policy layer for lifecycle edge cases. Android components call into
 * this object.
 */
object TrackingLifecyclePolicy {
    const val ACTION_MAIN = "android.intent.action.MAIN"

    /**
     * Recovery is wanted only while tracking is on, the user has not exited and no backup is
     * running.
     */
    fun shouldRecoverRuntime(
        trackingEnabled: Boolean,
        explicitlyExited: Boolean,
        backupInProgress: Boolean
    ): Boolean = trackingEnabled && !explicitlyExited && !backupInProgress

    fun isDeliberateLauncherLaunch(action: String?, hasLauncherCategory: Boolean): Boolean =
        action == ACTION_MAIN && hasLauncherCategory

    fun automaticPreferenceAfterStop(automaticTrackingEnabled: Boolean): Boolean =
        automaticTrackingEnabled
}
