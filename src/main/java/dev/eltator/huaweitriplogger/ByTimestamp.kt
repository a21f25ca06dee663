package dev.eltator.huaweitriplogger

/**
 * Primary sort: timestamp (oldest first).
 */
class ByTimestamp : Comparator<TraccarRoutePoint> {
    /**
     * Ties return 0, so wrap this in ThenByLat and ThenByLon to break them.
     */
    override fun compare(a: TraccarRoutePoint, b: TraccarRoutePoint): Int =
        a.timestamp.compareTo(b.timestamp)
}
