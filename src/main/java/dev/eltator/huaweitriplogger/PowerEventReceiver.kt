/*
 * Records the latest charger connect or disconnect broadcast and its wall-clock time in the
 * tracking_detection preferences.
 */
package dev.eltator.huaweitriplogger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PowerEventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val charging = when (intent.action) {
            Intent.ACTION_POWER_CONNECTED -> true
            // Any other action returns before the preferences are opened, so nothing is written.
            Intent.ACTION_POWER_DISCONNECTED -> false
            else -> return
        }

        val prefs = context.getSharedPreferences(
            "tracking_detection",
            Context.MODE_PRIVATE
        )

        // apply() writes in the background, and both keys are saved together.
        prefs.edit()
            .putBoolean("power_connected", charging)
            .putLong("last_power_event", System.currentTimeMillis())
            .apply()
    }
}
