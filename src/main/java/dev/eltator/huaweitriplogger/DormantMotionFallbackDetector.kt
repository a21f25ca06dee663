/*
 * Keeps a one-shot TYPE_MOTION_DETECT trigger registered while the caller wants it, and calls
 * onMotion on each trigger. It follows the same arm/cancel, re-arm-after-trigger and
 * health-refresh scheme as the significant-motion detector, with all state guarded by the instance
 * monitor. Unlike that detector, it does not filter repeated triggers, so every callback reaches
 * onMotion.
 */
package dev.eltator.huaweitriplogger

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager

/**
 * One-shot TYPE_MOTION_DETECT trigger used as a fallback to Sensor.TYPE_SIGNIFICANT_MOTION.
 *
 * The wake-up variant of the sensor is preferred when the device exposes one.
 */
class DormantMotionFallbackDetector(
    context: Context,
    private val onMotion: () -> Unit,
) {
    private val appContext = context.applicationContext
    private val sensorManager = appContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * The wake-up variant is tried first, then the default one; the result is null when neither
     * exists.
     */
    private val motionSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MOTION_DETECT, true)
        ?: sensorManager.getDefaultSensor(Sensor.TYPE_MOTION_DETECT)

    val isAvailable: Boolean
        get() = motionSensor != null

    /**
     * isArmed means a registration is outstanding, and desiredArmed means the caller wants one.
     * The listener and health runnable re-arm when these differ.
     */
    private var isArmed = false
    private var desiredArmed = false
    private val handler = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * 900_000 ms between routine re-registrations, and 60_000 ms before retrying a failed one.
     */
    private val healthRefreshMs = 15 * 60L * 1000L
    private val failedArmRetryMs = 60L * 1000L
    private val healthRunnable = object : Runnable {
        override fun run() {
            synchronized(this@DormantMotionFallbackDetector) {
                // Checked again under the lock because cancel() may have run after this was
                // posted.
                if (!desiredArmed) return
                refreshRegistrationLocked("periodic health refresh")
            }
        }
    }

    private val listener = object : android.hardware.TriggerEventListener() {
        override fun onTrigger(event: android.hardware.TriggerEvent) {
            // The registration is marked consumed before onMotion runs, so the check afterwards
            // can tell whether the callback re-armed.
            synchronized(this@DormantMotionFallbackDetector) {
                isArmed = false
                handler.removeCallbacks(healthRunnable)
            }
            android.util.Log.d("TripLoggerMotion", "MOTION DETECT TRIGGERED")
            DiagnosticLog.info(appContext, "MOTION", "TYPE_MOTION_DETECT fallback triggered")
            onMotion()
            synchronized(this@DormantMotionFallbackDetector) {
                // If onMotion called arm(), isArmed is already true and nothing more is requested.
                // If it called cancel(), desiredArmed is false.
                if (desiredArmed && !isArmed) {
                    DiagnosticLog.warning(
                        appContext,
                        "MOTION",
                        "TYPE_MOTION_DETECT callback consumed while detector still desired; re-arming"
                    )
                    requestArmLocked("post-trigger re-arm")
                }
            }
        }
    }

    @Synchronized
    fun arm(): Boolean {
        // Set before requesting so that requestArmLocked's scheduling posts the next refresh.
        desiredArmed = true
        if (motionSensor == null) {
            desiredArmed = false
            android.util.Log.d("TripLoggerMotion", "Cannot arm fallback: TYPE_MOTION_DETECT unavailable")
            DiagnosticLog.warning(appContext, "MOTION", "TYPE_MOTION_DETECT fallback unavailable")
            return false
        }
        // No new request is made; the health timer is only restarted at 15 minutes.
        if (isArmed) {
            scheduleHealthRefreshLocked(healthRefreshMs)
            DiagnosticLog.info(appContext, "MOTION", "TYPE_MOTION_DETECT fallback arm skipped: already armed")
            return true
        }
        return requestArmLocked("arm request")
    }

    @Synchronized
    fun cancel() {
        // Cleared first and the pending runnable removed, so no refresh re-arms after cancelling.
        desiredArmed = false
        handler.removeCallbacks(healthRunnable)
        // isArmed only becomes true after an accepted request, which needs a non-null sensor.
        if (!isArmed) {
            isArmed = false
            return
        }
        try {
            sensorManager.cancelTriggerSensor(listener, motionSensor)
            DiagnosticLog.info(appContext, "MOTION", "TYPE_MOTION_DETECT fallback cancelled")
        } catch (e: Exception) {
            android.util.Log.w("TripLoggerMotion", "Failed to cancel TYPE_MOTION_DETECT fallback", e)
            DiagnosticLog.error(appContext, "MOTION", "Failed to cancel TYPE_MOTION_DETECT fallback", e)
        } finally {
            // Reset even if cancelling throws, so the next arm() requests again.
            isArmed = false
        }
    }

    /**
     * Called only while holding the monitor. Returns true only when the platform accepted. It
     * schedules the next refresh at 15 minutes on success, or 1 minute on false or an exception,
     * and scheduling does nothing once arming is no longer wanted.
     */
    private fun requestArmLocked(reason: String): Boolean {
        val sensor = motionSensor ?: return false
        return try {
            val accepted = sensorManager.requestTriggerSensor(listener, sensor)
            isArmed = accepted
            android.util.Log.d("TripLoggerMotion", "fallback arm=$accepted; reason=$reason; ${sensorDescription()}")
            if (accepted) {
                DiagnosticLog.info(appContext, "MOTION", "TYPE_MOTION_DETECT fallback armed; reason=$reason; ${sensorDescription()}")
                scheduleHealthRefreshLocked(healthRefreshMs)
            } else {
                DiagnosticLog.warning(
                    appContext,
                    "MOTION",
                    "TYPE_MOTION_DETECT fallback arm returned false; reason=$reason; ${sensorDescription()}"
                )
                scheduleHealthRefreshLocked(failedArmRetryMs)
            }
            accepted
        } catch (e: Exception) {
            isArmed = false
            android.util.Log.e("TripLoggerMotion", "Failed to arm TYPE_MOTION_DETECT fallback; reason=$reason", e)
            DiagnosticLog.error(appContext, "MOTION", "Failed to arm TYPE_MOTION_DETECT fallback; reason=$reason", e)
            scheduleHealthRefreshLocked(failedArmRetryMs)
            false
        }
    }

    /**
     * Cancels the outstanding registration before requesting again. A failed cancel is logged,
     * isArmed is still forced to false and the request proceeds.
     */
    private fun refreshRegistrationLocked(reason: String) {
        if (!desiredArmed) return
        val sensor = motionSensor ?: return
        handler.removeCallbacks(healthRunnable)
        if (isArmed) {
            try {
                sensorManager.cancelTriggerSensor(listener, sensor)
            } catch (e: Exception) {
                DiagnosticLog.warning(appContext, "MOTION", "TYPE_MOTION_DETECT health cancel failed: ${e.message}")
            } finally {
                isArmed = false
            }
        }
        requestArmLocked(reason)
    }

    /**
     * Removing before posting keeps at most one health run pending.
     */
    private fun scheduleHealthRefreshLocked(delayMs: Long) {
        handler.removeCallbacks(healthRunnable)
        if (desiredArmed) handler.postDelayed(healthRunnable, delayMs)
    }

    /**
     * Builds the sensor summary used in log messages, or an unavailability note when no sensor was
     * found.
     */
    fun sensorDescription(): String {
        val sensor = motionSensor ?: return "TYPE_MOTION_DETECT unavailable"
        return buildString {
            append("TYPE_MOTION_DETECT available")
            append("; name=")
            append(sensor.name)
            append("; vendor=")
            append(sensor.vendor)
            append("; wakeUp=")
            append(sensor.isWakeUpSensor)
            append("; power=")
            append(sensor.power)
            append("mA")
        }
    }
}
