/*
 * Persists the journey detection state in shared preferences and stamps each change with
 * wall-clock time, so callers can tell how long the current state has held.
 */
package dev.eltator.huaweitriplogger

import android.content.Context

object JourneyDetectionState {
    enum class State { DORMANT, CANDIDATE, TRACKING }

    private const val PREFS = "tracking_detection"
    private const val KEY_STATE = "detection_state"
    private const val KEY_STATE_CHANGED = "detection_state_changed"

    /**
     * A missing or unrecognised stored name falls back to DORMANT instead of throwing.
     */
    fun get(context: Context): State {
        val value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_STATE, State.DORMANT.name)
        return try {
            State.valueOf(value ?: State.DORMANT.name)
        } catch (_: IllegalArgumentException) {
            State.DORMANT
        }
    }

    fun set(context: Context, state: State) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_STATE, state.name)
            .putLong(KEY_STATE_CHANGED, System.currentTimeMillis())
            .apply()
    }

    /**
     * Returns 0 when no state has ever been set.
     */
    fun changedAt(context: Context): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_STATE_CHANGED, 0L)
}
