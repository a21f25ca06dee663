/*
 * Compares local trip points with points fetched from a Traccar server and builds a plan of which
 * ones to download and which to upload. Points are grouped by timestamp first, so each lookup only
 * checks the coordinates of fixes taken at exactly the same timestamp.
 */
package dev.eltator.huaweitriplogger

class TraccarSync {
    data class SyncPlan(
        val localCount: Int,
        val serverCount: Int,
        val alreadyPresent: Int,
        val download: List<TraccarRoutePoint>,
        val upload: List<StoredPoint>
    )

    fun buildPlan(localPoints: List<StoredPoint>, serverPoints: List<TraccarRoutePoint>): SyncPlan {
        val localByTimestamp = localPoints.groupBy { it.timestamp }
        val serverByTimestamp = serverPoints.groupBy { it.timestamp }

        /**
         * Local points with no matching server fix go into upload, and server points with no local
         * match go into download, so a fix at an equal time but 0.0002 degrees away appears in
         * both lists.
         */
        val missingLocal = localPoints.filterNot { local ->
            serverByTimestamp[local.timestamp].orEmpty().any { remote ->
                coordinatesMatch(local.lat, local.lon, remote.lat, remote.lon)
            }
        }
        val missingServer = serverPoints.filterNot { remote ->
            localByTimestamp[remote.timestamp].orEmpty().any { local ->
                coordinatesMatch(local.lat, local.lon, remote.lat, remote.lon)
            }
        }
        val duplicates = localPoints.count { local ->
            serverByTimestamp[local.timestamp].orEmpty().any { remote ->
                coordinatesMatch(local.lat, local.lon, remote.lat, remote.lon)
            }
        }

        return SyncPlan(localPoints.size, serverPoints.size, duplicates, missingServer, missingLocal)
    }

    private fun coordinatesMatch(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Boolean {
        return kotlin.math.abs(aLat - bLat) < 0.0001 && kotlin.math.abs(aLon - bLon) < 0.0001
    }
}
