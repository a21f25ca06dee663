/*
 * Shows journeys and mileage for a period from PERIODS, reading everything straight from
 * PointStore during composition. The start is remembered and moved only by the Period choice,
 * while the end is the current time at each recomposition. Every query, including one distance
 * lookup per journey, runs again whenever the tab recomposes.
 */
package dev.eltator.huaweitriplogger

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.text.DateFormat
import java.util.Date

@Composable
internal fun TripsTab(activity: MainActivity) {
    val pointStore = remember { PointStore(activity) }
    var fromTimestamp by remember { mutableLongStateOf(System.currentTimeMillis() - DAY_MS) }
    val toTimestamp = System.currentTimeMillis()

    SectionTitle("Journeys")
    // "Last 30 days" sets the start to now − 30 × 86,400,000 = now − 2,592,000,000 ms.
    SettingChoice("Period", PERIODS.keys, "Today") { period ->
        fromTimestamp = System.currentTimeMillis() - PERIODS.getValue(period) * DAY_MS
    }
    Text("Completed journeys: ${pointStore.completedTripCount()}")
    summaryText("Mileage", pointStore.getMileageSummary(fromTimestamp, toTimestamp))
    summaryText("Reliable local mileage", pointStore.getLocalMileageKm(fromTimestamp, toTimestamp))
    val routes = pointStore.getRoutes(fromTimestamp, toTimestamp)
    if (routes.isEmpty()) Text("No journeys in this period.")
    routes.forEach { trip ->
        Text(
            "#${trip.id} ${DateFormat.getDateTimeInstance().format(Date(trip.startedAt))} - ${trip.type}, " +
                String.format("%.2f km", pointStore.getTripDistanceKm(trip.id)) +
                if (trip.endedAt == null) " (in progress)" else ""
        )
    }
}

/**
 * Formats the five totals to two decimals each in the default locale, so a total of 12.3 shows as
 * "12.30 km".
 */
@Composable
private fun summaryText(label: String, summary: PointStore.MileageSummary) {
    Text(
        String.format(
            "%s: %.2f km (Personal %.2f, Business %.2f, Commute %.2f, Unclassified %.2f)",
            label, summary.totalKm, summary.personalKm, summary.businessKm, summary.commuteKm, summary.unclassifiedKm
        )
    )
}
