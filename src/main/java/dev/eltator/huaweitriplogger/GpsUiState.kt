/*
 * Immutable GPS and trip values for display; text fields default to "-" for no value, tripId to 0.
 */
package dev.eltator.huaweitriplogger

data class GpsUiState(
    val serviceRunning: Boolean = false,
    val lat: String = "-",
    val lon: String = "-",
    val speedKmh: String = "-",
    val accuracy: String = "-",
    val lastFix: String = "-",
    val tripId: Long = 0,
    val tripType: String = "-",
    val nextTripType: String = "-",
    val queueCount: Int = 0
)
