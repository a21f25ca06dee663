/*
 * Seeds one fixed test journey through PointStore and shows the outcome as on-screen text. It
 * refuses to run while a trip is active, starts a trip at a fixed time, inserts five points, then
 * ends the trip. Any exception becomes a failure message instead of a crash.
 */
package dev.eltator.huaweitriplogger

import android.app.Activity
import android.location.Location
import android.os.Bundle
import android.widget.TextView

/**
 * Creates one deterministic journey through the normal PointStore APIs.
 */
class SeedBackupTestActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val label = TextView(this).apply {
            textSize = 16f
            setPadding(32, 32, 32, 32)
        }
        setContentView(label)

        try {
            val store = PointStore(this)
            // Checked before anything is written, so an existing journey is left untouched.
            require(!store.hasActiveTrip()) { "An active journey already exists" }

            val start = 1_788_039_000_000L
            val trip = store.getOrStartTrip(start, "Personal")
            require(trip.created) { "Test journey was not created" }

            val points = listOf(
                51.44620 to 0.21610,
                51.44655 to 0.21665,
                51.44690 to 0.21720,
                51.44725 to 0.21780,
                51.44760 to 0.21840
            )

            points.forEachIndexed { index, (lat, lon) ->
                store.insertLocation(
                    Location("backup-test").apply {
                        latitude = lat
                        longitude = lon
                        // Points are 15 s apart, at start + 0, 15 000, 30 000, 45 000 and 60 000
                        // ms for indexes 0 to 4.
                        time = start + index * 15_000L
                        speed = 8.5f
                        bearing = 45f
                        altitude = 20.0
                        accuracy = 4f
                    },
                    trip.tripId
                )
            }

            // The end time is start + 75 000 ms, 15 s after the last point.
            store.endTrip(trip.tripId, start + 75_000L)
            label.text = "TEST JOURNEY CREATED\n\nTrip ID: ${trip.tripId}\nGPS points: 5\n\nReturn to TripLogger and create a backup."
        } catch (exception: Exception) {
            // When the exception has no message, its class name is shown.
            label.text = "FAILED\n\n${exception.message ?: exception.javaClass.simpleName}"
        }
    }
}
