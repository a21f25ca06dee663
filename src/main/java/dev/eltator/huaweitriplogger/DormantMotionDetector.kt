/*
 * Keeps a one-shot significant-motion trigger registered for as long as the caller wants it, and
 * calls onMotion when it fires. arm() records that wish and registers through requestArmLocked,
 * and cancel() clears it and unregisters. isArmed, desiredArmed and lastTriggerTime are guarded by
 * the instance monitor: the public methods are @Synchronized, and the runnable and listener lock
 * the same object. While arming is wanted, a main-looper handler re-registers every 15 minutes, or
 * after 1 minute when a request returns false or throws. After each trigger, the listener
 * registers again if arming is still wanted.
 */
package dev.eltator.huaweitriplogger

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager

/**
 * Thin wrapper around Android's TYPE_SIGNIFICANT_MOTION one-shot trigger.
 *
 * Important: do not subscribe this with SensorEventListener; trigger sensors must be registered
 * with requestTriggerSensor().
 */
class DormantMotionDetector(
    context: Context,
    private val onMotion: () -> Unit,
) {
    private val appContext = context.applicationContext
    private val sensorManager = appContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Null when the device has no such sensor; every method checks it before making sensor calls.
     */
    private val significantMotionSensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION)

    val isAvailable: Boolean
        get() = significantMotionSensor != null

    /**
     * isArmed means a registration is outstanding, and desiredArmed means the caller wants one.
     * They differ after a trigger consumes the registration or a request fails, and the listener
     * and health runnable use that gap to re-arm.
     */
    private var isArmed = false
    private var desiredArmed = false
    /**
     * Wall-clock time of the last accepted trigger; 0 means none has been accepted yet.
     */
    private var lastTriggerTime = 0L
    /**
     * Bound to the main looper, so health refreshes run on the main thread whichever thread called
     * arm().
     */
    private val handler = android.os.Handler(android.os.Looper.getMainLooper())

    // While arming is desired, the one-shot trigger is periodically re-registered; a failed
    // arm is retried sooner.
    private val healthRefreshMs = 15 * 60L * 1000L
    /**
     * 60_000 ms for retrying a failed arm, against 900_000 ms for a normal refresh.
     */
    private val failedArmRetryMs = 60L * 1000L
    private val healthRunnable = object : Runnable {
        override fun run() {
            synchronized(this@DormantMotionDetector) {
                // Checked again under the lock because cancel() may have run after this was
                // posted.
                if (!desiredArmed) return
                refreshRegistrationLocked("periodic health refresh")
            }
        }
    }

    private val triggerListener = object : android.hardware.TriggerEventListener() {
        override fun onTrigger(event: android.hardware.TriggerEvent?) {
            val now = System.currentTimeMillis()
            // The lock covers only the state update, so logging and onMotion run without holding
            // it.
            val isDuplicate = synchronized(this@DormantMotionDetector) {
                isArmed = false
                handler.removeCallbacks(healthRunnable)
                // Example: last accepted at 10_000, this one at 11_500 gives 1_500 < 2_000, so it
                // is dropped and lastTriggerTime stays 10_000. One at 12_100 gives 2_100 and is
                // accepted.
                val duplicate = lastTriggerTime > 0 && now - lastTriggerTime < 2_000L
                if (!duplicate) lastTriggerTime = now
                duplicate
            }

            if (isDuplicate) {
                android.util.Log.d("TripLoggerMotion", "Duplicate significant-motion trigger ignored")
                DiagnosticLog.warning(appContext, "MOTION", "Duplicate significant-motion trigger ignored")
            } else {
                android.util.Log.d("TripLoggerMotion", "SIGNIFICANT MOTION TRIGGERED")
                DiagnosticLog.info(appContext, "MOTION", "Significant motion triggered")
                onMotion()
            }

            // One-shot sensors are consumed after their callback. Keep the detector instance
            // reusable: if dormant is still desired, register the next one-shot after the callback.
            synchronized(this@DormantMotionDetector) {
                // If onMotion called arm(), isArmed is already true and nothing more is requested.
                // If it called cancel(), desiredArmed is false and no re-arm happens.
                if (desiredArmed && !isArmed) {
                    DiagnosticLog.warning(
                        appContext,
                        "MOTION",
                        "Significant motion callback consumed while detector still desired; re-arming"
                    )
                    requestArmLocked("post-trigger re-arm")
                }
            }
        }
    }

    @Synchronized
    fun arm(): Boolean {
        // Set before requesting so that the scheduling inside requestArmLocked posts the next
        // refresh.
        desiredArmed = true
        if (significantMotionSensor == null) {
            desiredArmed = false
            android.util.Log.d("TripLoggerMotion", "Cannot arm: TYPE_SIGNIFICANT_MOTION unavailable")
            DiagnosticLog.warning(appContext, "MOTION", "Significant motion unavailable")
            return false
        }

        // No new request is made; the health timer is only restarted at the full 15 minutes.
        if (isArmed) {
            scheduleHealthRefreshLocked(healthRefreshMs)
            android.util.Log.d("TripLoggerMotion", "arm skipped: already armed; ${sensorDescription()}")
            return true
        }
        return requestArmLocked("arm request")
    }

    @Synchronized
    fun cancel() {
        // Cleared first and the pending runnable removed, so no later refresh re-registers after
        // cancelling.
        desiredArmed = false
        handler.removeCallbacks(healthRunnable)
        val sensor = significantMotionSensor ?: run {
            isArmed = false
            return
        }

        // Nothing is outstanding, so no platform call is needed.
        if (!isArmed) {
            isArmed = false
            return
        }

        try {
            sensorManager.cancelTriggerSensor(triggerListener, sensor)
            DiagnosticLog.info(appContext, "MOTION", "Significant motion cancelled")
        } catch (e: Exception) {
            android.util.Log.w("TripLoggerMotion", "Failed to cancel significant motion", e)
            DiagnosticLog.error(appContext, "MOTION", "Failed to cancel significant motion", e)
        } finally {
            // Reset even if cancelling throws, so the next arm() makes a fresh request.
            isArmed = false
        }
    }

    /**
     * Called only while holding the monitor. Returns true only when the platform accepted the
     * request. The next refresh is scheduled at 15 minutes on success, or 1 minute on false or an
     * exception. Scheduling does nothing when arming is no longer wanted.
     */
    private fun requestArmLocked(reason: String): Boolean {
        val sensor = significantMotionSensor ?: return false
        return try {
            val accepted = sensorManager.requestTriggerSensor(triggerListener, sensor)
            isArmed = accepted
            android.util.Log.d(
                "TripLoggerMotion",
                "arm=$accepted; reason=$reason; ${sensorDescription()}"
            )
            if (accepted) {
                DiagnosticLog.info(appContext, "MOTION", "Significant motion armed; reason=$reason; ${sensorDescription()}")
                scheduleHealthRefreshLocked(healthRefreshMs)
            } else {
                DiagnosticLog.warning(
                    appContext,
                    "MOTION",
                    "Significant motion arm returned false; reason=$reason; ${sensorDescription()}"
                )
                scheduleHealthRefreshLocked(failedArmRetryMs)
            }
            accepted
        } catch (e: Exception) {
            isArmed = false
            android.util.Log.e("TripLoggerMotion", "Failed to arm significant motion; reason=$reason", e)
            DiagnosticLog.error(appContext, "MOTION", "Failed to arm significant motion; reason=$reason", e)
            scheduleHealthRefreshLocked(failedArmRetryMs)
            false
        }
    }

    /**
     * Cancels any outstanding registration before requesting again, so at most one is held. A
     * failed cancel is logged, isArmed is still forced to false and the request proceeds.
     */
    private fun refreshRegistrationLocked(reason: String) {
        if (!desiredArmed) return
        val sensor = significantMotionSensor ?: return
        handler.removeCallbacks(healthRunnable)
        if (isArmed) {
            try {
                sensorManager.cancelTriggerSensor(triggerListener, sensor)
            } catch (e: Exception) {
                DiagnosticLog.warning(appContext, "MOTION", "Significant motion health cancel failed: ${e.message}")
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
     * Summarises the sensor's properties for log messages; reports unavailability when the sensor
     * is null.
     */
    fun sensorDescription(): String {
        val sensor = significantMotionSensor ?: return "TYPE_SIGNIFICANT_MOTION unavailable"
        return buildString {
            append("TYPE_SIGNIFICANT_MOTION available")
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
