package dev.eltator.huaweitriplogger

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.TextView

/**
 * Reset-only entry point.
 *
 * It clears the setup flags in the shared preferences and does not touch the
 * journey database.
 */
class ResetSetupActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // commit() writes synchronously, so setup is marked not completed before the confirmation
        // appears. Other keys in this file are kept.
        getSharedPreferences("trip_logger_prefs", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("setup_completed", false)
            .remove("setup_state_initialised")
            .commit()

        val label = TextView(this).apply {
            text = "Setup state reset.\n\nJourney database was NOT changed."
            textSize = 18f
            setPadding(32, 32, 32, 32)
        }
        setContentView(label)
    }
}
