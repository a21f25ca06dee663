package dev.eltator.huaweitriplogger

/**
 * Tertiary sort: longitude (ascending), used when the previous comparison is equal.
 */
class ThenByLon(private val previous: Comparator<TraccarRoutePoint>) : Comparator<TraccarRoutePoint> {
    override fun compare(a: TraccarRoutePoint, b: TraccarRoutePoint): Int {
        val prev = previous.compare(a, b)
        // Points equal on every earlier key and on longitude still compare as 0.
        return if (prev != 0) prev else a.lon.compareTo(b.lon)
    }
}
