package dev.eltator.huaweitriplogger

/**
 * One GPS point as PointStore reads it back; speed is in metres per second.
 */
data class StoredPoint(
    val id: Long,
    val tripId: Long,
    val timestamp: Long,
    val lat: Double,
    val lon: Double,
    val speed: Float,
    val bearing: Float,
    val altitude: Double,
    val accuracy: Float
)
