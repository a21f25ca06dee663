package dev.eltator.huaweitriplogger

/**
 * Secondary sort: latitude (ascending), used when the previous comparison is equal.
 */
class ThenByLat(private val previous: Comparator<TraccarRoutePoint>) : Comparator<TraccarRoutePoint> {
    /**
     * Wrap ByTimestamp here; the wrapping order sets which key takes priority.
     */
    override fun compare(a: TraccarRoutePoint, b: TraccarRoutePoint): Int {
        val prev = previous.compare(a, b)
        return if (prev != 0) prev else a.lat.compareTo(b.lat)
    }
}
