/*
 * Records timestamps of movement, vehicle Bluetooth and stable-cradle evidence in the same
 * preferences file as JourneyDetectionState, then turns them into a scored Snapshot. Each record
 * method writes one timestamp asynchronously. snapshot reads the timestamps back and treats each
 * as recent only within its own window. It combines them with a stored power-connected flag that
 * nothing here writes.
 */
package dev.eltator.huaweitriplogger

import android.content.Context
import android.content.SharedPreferences

object JourneyEvidence {
    private const val PREFS = "tracking_detection"
    private const val KEY_LAST_MOVEMENT = "last_movement_evidence"
    private const val KEY_LAST_VEHICLE_BT = "last_vehicle_bluetooth_evidence"
    private const val KEY_LAST_CRADLE_STABLE = "last_cradle_stable_evidence"
    private const val KEY_POWER_CONNECTED = "power_connected"
    private const val KEY_LAST_POWER_EVENT = "last_power_event"

    private const val RECENT_MOVEMENT_MS = 2 * 60 * 1000L
    private const val RECENT_BLUETOOTH_MS = 5 * 60 * 1000L
    private const val RECENT_CRADLE_MS = 2 * 60 * 1000L

    data class Snapshot(
        val powerConnected: Boolean,
        val movementRecent: Boolean,
        val vehicleBluetoothRecent: Boolean,
        val cradleStableRecent: Boolean,
        val score: Int
    )

    fun recordMovement(context: Context, now: Long = System.currentTimeMillis()) {
        prefs(context).edit().putLong(KEY_LAST_MOVEMENT, now).apply()
    }

    fun recordVehicleBluetooth(context: Context, now: Long = System.currentTimeMillis()) {
        prefs(context).edit().putLong(KEY_LAST_VEHICLE_BT, now).apply()
    }

    fun recordCradleStable(context: Context, now: Long = System.currentTimeMillis()) {
        prefs(context).edit().putLong(KEY_LAST_CRADLE_STABLE, now).apply()
    }

    fun snapshot(context: Context, now: Long = System.currentTimeMillis()): Snapshot {
        val preferences = prefs(context)
        val powerConnected = preferences.getBoolean(KEY_POWER_CONNECTED, false)
        val movement = isRecent(preferences.getLong(KEY_LAST_MOVEMENT, 0L), now, RECENT_MOVEMENT_MS)
        val vehicleBluetooth = isRecent(preferences.getLong(KEY_LAST_VEHICLE_BT, 0L), now, RECENT_BLUETOOTH_MS)
        val cradleStable = isRecent(preferences.getLong(KEY_LAST_CRADLE_STABLE, 0L), now, RECENT_CRADLE_MS)

        // Movement gates every bonus, so without it the score is 0 whatever else is true. Example:
        // movement plus vehicle Bluetooth gives 40 + 40 = 80, and all four signals give the
        // maximum of 125.
        var score = 0
        if (movement) score += 40
        if (powerConnected && movement) score += 25
        if (vehicleBluetooth && movement) score += 40
        if (cradleStable && movement) score += 20
        return Snapshot(powerConnected, movement, vehicleBluetooth, cradleStable, score)
    }

    /**
     * Zero means never recorded, and a timestamp later than now is not recent. The age bound is
     * inclusive, so movement exactly 120000 ms old still counts.
     */
    private fun isRecent(timestamp: Long, now: Long, maximumAgeMs: Long): Boolean =
        timestamp > 0L && now >= timestamp && now - timestamp <= maximumAgeMs

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
