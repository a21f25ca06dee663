/*
 * Holds one Traccar position: coordinates, epoch-millisecond time and optional speed, course,
 * altitude and accuracy.
 */
package dev.eltator.huaweitriplogger

data class TraccarRoutePoint(
    val lat: Double,
    val lon: Double,
    val timestamp: Long,
    val speedMps: Double? = null,
    val bearing: Double? = null,
    val altitude: Double? = null,
    val accuracy: Double? = null
)
