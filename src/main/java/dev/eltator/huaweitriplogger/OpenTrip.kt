/*
 * Holds a trip's id, start time and point count as values.
 */
package dev.eltator.huaweitriplogger

data class OpenTrip(
    val id: Long,
    val startedAt: Long,
    val pointCount: Long
)
