/*
 * Stores GPS fixes and the trips they belong to in a local SQLite database, and derives trip
 * summaries, mileage totals, route lists and backups from those rows. getOrStartTrip opens or
 * reuses a trip row, and insertLocation adds fixes under a given trip id. getPending and
 * markUploaded track which fixes are still unsent, and endTrip closes a trip by storing a filtered
 * distance and the point count, or deletes it as noise. Every distance calculation except
 * getMileageSummary walks a trip's points in time order and keeps only segments that
 * isReliableMileageSegment accepts. streamBackupSnapshot and restoreBackupSnapshot share one
 * JSON-lines field layout and both reject data holding an open trip, while restoreFromTraccar
 * merges server points into the existing rows.
 */
package dev.eltator.huaweitriplogger

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import java.util.Locale
import org.json.JSONObject

/**
 * Owns the one database file, built on the application context so that holding the helper does not
 * keep an activity or service alive. Tables are created or migrated lazily, the first time
 * readableDatabase or writableDatabase is used.
 */
class PointStore(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    DATABASE_NAME,
    null,
    DATABASE_VERSION
) {
    /**
     * Creates the version 4 schema directly, so a fresh install never runs onUpgrade. The columns
     * here must stay equal to what the upgrade steps produce for older files, because every query
     * below assumes one layout.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // Each point row is one fix: the timestamp is in epoch milliseconds as Location.time gives
        // it, coordinates are in degrees, speed is in metres per second and accuracy is in metres.
        // trip_id 0 means the fix belongs to no trip, uploaded is 0 or 1, and source is LOCAL or
        // TRACCAR.
        db.execSQL(
            """
            CREATE TABLE points (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                trip_id INTEGER NOT NULL DEFAULT 0,
                timestamp INTEGER NOT NULL,
                lat REAL NOT NULL,
                lon REAL NOT NULL,
                speed REAL NOT NULL,
                bearing REAL NOT NULL,
                altitude REAL NOT NULL,
                accuracy REAL NOT NULL,
                uploaded INTEGER NOT NULL DEFAULT 0,
                source TEXT NOT NULL DEFAULT 'LOCAL'
            )
            """.trimIndent()
        )

        // A trip is open while ended_at is NULL. distance_meters and point_count are filled in by
        // endTrip, backfillTripSummaries or a restore, and stay 0 until then.
        db.execSQL(
            """
            CREATE TABLE trips (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                started_at INTEGER NOT NULL,
                ended_at INTEGER,
                type TEXT NOT NULL DEFAULT 'unclassified',
                distance_meters REAL NOT NULL DEFAULT 0,
                point_count INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )

        // Serves getPending and pendingCount, which filter on uploaded and order by timestamp.
        db.execSQL("CREATE INDEX idx_points_uploaded_time ON points(uploaded, timestamp)")
        // Serves the per-trip point scans used for distances, counts and routes.
        db.execSQL("CREATE INDEX idx_points_trip_id ON points(trip_id)")
    }

    /**
     * The steps are cumulative and run in order: a version 1 file runs all three blocks, while a
     * version 3 file runs only the last. Each step only adds tables or columns, so existing rows
     * survive and take the column defaults.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE points ADD COLUMN trip_id INTEGER NOT NULL DEFAULT 0")
            // The trips table made by this step has no distance_meters or point_count columns. The
            // next block adds them, so the two blocks must stay in this order.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS trips (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    started_at INTEGER NOT NULL,
                    ended_at INTEGER,
                    type TEXT NOT NULL DEFAULT 'unclassified'
                )
                """.trimIndent()
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_points_trip_id ON points(trip_id)")
        }

        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE trips ADD COLUMN distance_meters REAL NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE trips ADD COLUMN point_count INTEGER NOT NULL DEFAULT 0")
        }

        if (oldVersion < 4) {
            // Points recorded before this version get the source LOCAL.
            db.execSQL("ALTER TABLE points ADD COLUMN source TEXT NOT NULL DEFAULT 'LOCAL'")
        }
    }

    /**
     * Replaces all trips and points with the rows of a backup, one JSON object per element, in the
     * layout that streamBackupSnapshot writes. Everything runs in one transaction. Any failed
     * require, JSON error or insert error throws before setTransactionSuccessful, so
     * endTransaction rolls back and the old data stays as it was, including the rows deleted
     * first. Each sequence is iterated once.
     */
    fun restoreBackupSnapshot(
        tripRows: Sequence<String>,
        pointRows: Sequence<String>
    ): BackupSnapshotCounts {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Wiping both tables first lets the restored rows keep their original ids without
            // clashing with current rows.
            db.delete("points", null, null)
            db.delete("trips", null, null)

            var tripCount = 0L
            // Holds the trip ids already inserted. It is used both to reject a repeated trip id
            // and to check each point's trip_id.
            val restoredTripIds = HashSet<Long>()
            for (row in tripRows) {
                val json = JSONObject(row)
                val tripId = json.getLong("id")
                val startedAt = json.getLong("started_at")
                require(tripId > 0) { "Invalid trip ID" }
                require(startedAt > 0) { "Invalid trip start time" }
                // HashSet.add returns false for an id seen before, so a second row with the same
                // id fails here rather than at the primary key.
                require(restoredTripIds.add(tripId)) { "Duplicate trip ID" }
                val type = json.getString("type")
                require(type.isNotBlank()) { "Invalid trip type" }
                val distanceMeters = json.getDouble("distance_meters")
                require(distanceMeters.isFinite() && distanceMeters >= 0.0) {
                    "Invalid trip distance"
                }
                val pointCount = json.getLong("point_count")
                require(pointCount >= 0) { "Invalid trip point count" }

                val values = ContentValues().apply {
                    put("id", tripId)
                    put("started_at", startedAt)
                    // A null ended_at would be an open trip. It passes this step, but the
                    // open-trip check after the inserts rejects the whole restore.
                    if (json.isNull("ended_at")) {
                        putNull("ended_at")
                    } else {
                        val endedAt = json.getLong("ended_at")
                        // An end equal to the start is accepted, so a zero-length trip can be
                        // restored.
                        require(endedAt >= startedAt) { "Invalid trip end time" }
                        put("ended_at", endedAt)
                    }
                    put("type", type)
                    put("distance_meters", distanceMeters)
                    put("point_count", pointCount)
                }
                db.insertOrThrow("trips", null, values)
                tripCount++
            }

            var pointCount = 0L
            // Every field is read before any range check runs. A missing key or a value of the
            // wrong type throws JSONException from its getter.
            for (row in pointRows) {
                val json = JSONObject(row)
                val id = json.getLong("id")
                val tripId = json.getLong("trip_id")
                val timestamp = json.getLong("timestamp")
                val lat = json.getDouble("lat")
                val lon = json.getDouble("lon")
                val speed = json.getDouble("speed")
                val bearing = json.getDouble("bearing")
                val altitude = json.getDouble("altitude")
                val accuracy = json.getDouble("accuracy")
                val uploaded = json.getInt("uploaded")
                // A missing or null source counts as LOCAL. Any present value is upper-cased, so
                // lower-case names in the file still pass the check below.
                val source = if (json.has("source") && !json.isNull("source")) {
                    json.getString("source").uppercase(Locale.ROOT)
                } else {
                    "LOCAL"
                }

                require(id > 0) { "Invalid point ID" }
                require(timestamp > 0) { "Invalid point timestamp" }
                // Trip 0 means the point has no trip. Any other id must have been restored above,
                // which is why all trip rows are consumed before any point row.
                require(tripId == 0L || tripId in restoredTripIds) {
                    "GPS point references missing trip"
                }
                require(lat.isFinite() && lat in -90.0..90.0) { "Invalid latitude" }
                require(lon.isFinite() && lon in -180.0..180.0) { "Invalid longitude" }
                require(speed.isFinite() && speed >= 0.0) { "Invalid speed" }
                // Both ends are inclusive, so a bearing of exactly 360 is kept.
                require(bearing.isFinite() && bearing in 0.0..360.0) { "Invalid bearing" }
                require(altitude.isFinite()) { "Invalid altitude" }
                require(accuracy.isFinite() && accuracy >= 0.0) { "Invalid GPS accuracy" }
                require(uploaded == 0 || uploaded == 1) { "Invalid upload state" }
                require(source == "LOCAL" || source == "TRACCAR") { "Invalid point source" }

                val values = ContentValues().apply {
                    put("id", id)
                    put("trip_id", tripId)
                    put("timestamp", timestamp)
                    put("lat", lat)
                    put("lon", lon)
                    put("speed", speed)
                    put("bearing", bearing)
                    put("altitude", altitude)
                    put("accuracy", accuracy)
                    put("uploaded", uploaded)
                    put("source", source)
                }
                db.insertOrThrow("points", null, values)
                pointCount++
            }

            // Runs after all inserts, so an open trip anywhere in the file fails the restore. This
            // matches streamBackupSnapshot, which refuses to write one.
            val activeTrips = db.rawQuery(
                """
                SELECT COUNT(*)
                FROM trips
                WHERE ended_at IS NULL
                """.trimIndent(),
                null
            ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else 0L }
            require(activeTrips == 0L) {
                "Backup contains an active journey"
            }

            // Finds the first trip whose stored point_count differs from the number of restored
            // points that reference it. The LEFT JOIN gives trips with no points a count of 0.
            // Example: a trip stored with point_count 3 but only two point rows is returned here
            // and aborts the restore.
            db.rawQuery(
                """
                SELECT
                    t.id,
                    t.point_count,
                    COUNT(p.id)
                FROM trips t
                LEFT JOIN points p
                    ON p.trip_id = t.id
                GROUP BY t.id
                HAVING t.point_count != COUNT(p.id)
                LIMIT 1
                """.trimIndent(),
                null
            ).use { cursor ->
                require(!cursor.moveToFirst()) {
                    "Trip point count does not match GPS data"
                }
            }

            // Restored rows carry explicit ids, so each AUTOINCREMENT counter in sqlite_sequence
            // is set to the highest restored id, or to 0 when the table is empty. Later inserts
            // continue from there rather than from ids of the discarded data. The statement only
            // updates counter rows that already exist.
            db.execSQL(
                """
                UPDATE sqlite_sequence
                SET seq = COALESCE(
                    (SELECT MAX(id) FROM trips),
                    0
                )
                WHERE name = 'trips'
                """.trimIndent()
            )
            db.execSQL(
                """
                UPDATE sqlite_sequence
                SET seq = COALESCE(
                    (SELECT MAX(id) FROM points),
                    0
                )
                WHERE name = 'points'
                """.trimIndent()
            )

            // SQLite returns a single row reading ok when the file passes. Any other first row, or
            // no row at all, aborts the restore.
            db.rawQuery("PRAGMA integrity_check", null).use { cursor ->
                require(cursor.moveToFirst() && cursor.getString(0)
                    .equals("ok", ignoreCase = true)) {
                    "Restored database failed integrity check"
                }
            }

            db.setTransactionSuccessful()
            // The counts equal the inserted rows, because every insert either succeeds or throws.
            return BackupSnapshotCounts(tripCount, pointCount)
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns the newest open trip if one exists, and otherwise inserts a trip starting at
     * startedAt; created tells the caller which case happened. The lookup and the insert share one
     * transaction, so no other write on this helper can fall between them. When a trip is reused,
     * startedAt and tripType are ignored.
     */
    fun getOrStartTrip(startedAt: Long, tripType: String): StartTripResult {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // A tie on started_at goes to the larger id, so the most recently inserted of equally
            // old trips wins.
            val activeTripId = db.rawQuery(
                """
                SELECT id
                FROM trips
                WHERE ended_at IS NULL
                ORDER BY started_at DESC, id DESC
                LIMIT 1
                """.trimIndent(),
                null
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.getLong(0) else null
            }

            if (activeTripId != null) {
                // The transaction wrote nothing but is still marked successful before returning,
                // and the finally block ends it.
                db.setTransactionSuccessful()
                return StartTripResult(activeTripId, created = false)
            }

            val values = ContentValues().apply {
                put("started_at", startedAt)
                // A blank type falls back to unclassified, the same value the column default would
                // give.
                put("type", tripType.ifBlank { "unclassified" })
            }
            val newTripId = db.insertOrThrow("trips", null, values)
            db.setTransactionSuccessful()
            return StartTripResult(newTripId, created = true)
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Accepts only business, personal or commute, in any case and with surrounding spaces, and
     * stores them capitalised: for example ' BUSINESS ' becomes Business. Anything else,
     * unclassified included, returns false without touching the database. The mileage readers
     * lower-case the type before comparing, so the capitals still land in the right bucket.
     * Returns true only when exactly one row changed, so an unknown id gives false.
     */
    fun updateTripType(tripId: Long, tripType: String): Boolean {
        if (tripId <= 0L) return false
        val cleanType = when (tripType.trim().lowercase(Locale.ROOT)) {
            "business" -> "Business"
            "personal" -> "Personal"
            "commute" -> "Commute"
            else -> return false
        }
        val values = ContentValues().apply {
            put("type", cleanType)
        }
        val updated = writableDatabase.update(
            "trips",
            values,
            "id = ?",
            arrayOf(tripId.toString())
        )
        return updated == 1
    }

    /**
     * Walks the trip's points in time order and sums the segments that isReliableMileageSegment
     * accepts, then stores the end time, the distance in metres and the number of points. Every
     * point is counted even when its segments are rejected. With discardNoise, a trip that both
     * lasted under NOISE_MIN_DURATION_MS and covered under NOISE_MIN_DISTANCE_M is deleted
     * together with its points instead. An unknown tripId updates nothing.
     */
    fun endTrip(tripId: Long, endedAt: Long, discardNoise: Boolean = true) {
        // Distance uses the same segment filter as the local mileage calculation.
        var totalDistanceM = 0.0
        var pointCount = 0

        readableDatabase.rawQuery(
            """
            SELECT
                lat,
                lon,
                timestamp,
                speed,
                accuracy
            FROM points
            WHERE trip_id = ?
            ORDER BY timestamp ASC, id ASC
            """.trimIndent(),
            arrayOf(tripId.toString())
        ).use { cursor ->
            var prevLat = 0.0
            var prevLon = 0.0
            var prevTimestamp = 0L
            var prevAccuracy: Double? = null
            // hasPrev keeps the first point from being measured against the placeholder 0,0
            // coordinates.
            var hasPrev = false

            while (cursor.moveToNext()) {
                val lat = cursor.getDouble(0)
                val lon = cursor.getDouble(1)
                val timestamp = cursor.getLong(2)
                val speed = cursor.getFloat(3)
                    .toDouble()
                    .takeIf { it.isFinite() && it >= 0.0 }
                // A negative or non-finite accuracy becomes null. isReliableMileageSegment then
                // treats that fix's accuracy as unknown and skips the checks that need it, rather
                // than comparing against a bad number.
                val accuracy = cursor.getFloat(4)
                    .toDouble()
                    .takeIf { it.isFinite() && it >= 0.0 }
                pointCount++

                if (hasPrev) {
                    val results = FloatArray(1)
                    // distanceBetween writes the distance between the two coordinates, in metres,
                    // into results[0].
                    Location.distanceBetween(prevLat, prevLon, lat, lon, results)
                    val segmentMeters = results[0].toDouble()
                    if (isReliableMileageSegment(
                            distanceMeters = segmentMeters,
                            speedMps = speed,
                            previousAccuracyMeters = prevAccuracy,
                            currentAccuracyMeters = accuracy,
                            elapsedMs = timestamp - prevTimestamp
                        )
                    ) {
                        totalDistanceM += segmentMeters
                    }
                }

                prevLat = lat
                prevLon = lon
                prevTimestamp = timestamp
                // The previous fix advances even when the segment was rejected, so a rejected jump
                // is not bridged by measuring from an older point.
                prevAccuracy = accuracy
                hasPrev = true
            }
        }

        // A missing trip row reads as 0, which the next step treats as an unknown duration.
        val startedAt = readableDatabase.rawQuery(
            "SELECT started_at FROM trips WHERE id = ?",
            arrayOf(tripId.toString())
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else 0L }

        // When the start is unknown or the end comes before it, the duration becomes
        // Long.MAX_VALUE, so the trip can never count as noise. Example: a start of 1,000,000 and
        // an end of 1,240,000 give 240,000 ms, which is under the 300,000 ms limit. With 30 m of
        // distance the trip is deleted, while with 60 m it is kept.
        val validDuration = if (startedAt > 0L && endedAt >= startedAt) {
            endedAt - startedAt
        } else {
            Long.MAX_VALUE
        }

        // Both limits must be missed, so a short trip that moved far enough, or a long trip that
        // barely moved, is kept.
        val isNoiseTrip = discardNoise &&
            validDuration < NOISE_MIN_DURATION_MS &&
            totalDistanceM < NOISE_MIN_DISTANCE_M

        if (isNoiseTrip) {
            // Points and their trip are removed in one transaction, so no points are left
            // referencing a deleted trip.
            val db = writableDatabase
            db.beginTransaction()
            try {
                db.delete("points", "trip_id = ?", arrayOf(tripId.toString()))
                db.delete("trips", "id = ?", arrayOf(tripId.toString()))
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            return
        }

        val values = ContentValues().apply {
            put("ended_at", endedAt)
            put("distance_meters", totalDistanceM)
            put("point_count", pointCount)
        }
        // This update is a separate write from the reads above, and it stores the point count as
        // seen during the scan.
        writableDatabase.update("trips", values, "id = ?", arrayOf(tripId.toString()))
    }

    /**
     * Recomputes distance and point count for closed trips whose stored point
     * count is still zero. Returns the number of trips updated.
     */
    fun backfillTripSummaries(): Int {
        // Ids are collected first and the cursor is closed before any update, so no write happens
        // while iterating the selected trips.
        val tripIds = mutableListOf<Long>()
        readableDatabase.rawQuery(
            """
            SELECT id
            FROM trips
            WHERE ended_at IS NOT NULL
              AND point_count = 0
            ORDER BY id ASC
            """.trimIndent(),
            emptyArray()
        ).use { cursor ->
            while (cursor.moveToNext()) tripIds.add(cursor.getLong(0))
        }

        var updated = 0
        // For each trip, the same time-ordered walk as in endTrip sums the accepted segments, and
        // ended_at is left as stored.
        for (tripId in tripIds) {
            var totalDistanceM = 0.0
            var pointCount = 0
            readableDatabase.rawQuery(
                """
                SELECT
                    lat,
                    lon,
                    timestamp,
                    speed,
                    accuracy
                FROM points
                WHERE trip_id = ?
                ORDER BY timestamp ASC, id ASC
                """.trimIndent(),
                arrayOf(tripId.toString())
            ).use { cursor ->
                var prevLat = 0.0
                var prevLon = 0.0
                var prevTimestamp = 0L
                var prevAccuracy: Double? = null
                var hasPrev = false
                while (cursor.moveToNext()) {
                    val lat = cursor.getDouble(0)
                    val lon = cursor.getDouble(1)
                    val timestamp = cursor.getLong(2)
                    val speed = cursor.getFloat(3).toDouble().takeIf {
                        it.isFinite() && it >= 0.0
                    }
                    val accuracy = cursor.getFloat(4).toDouble().takeIf {
                        it.isFinite() && it >= 0.0
                    }
                    pointCount++
                    if (hasPrev) {
                        val results = FloatArray(1)
                        Location.distanceBetween(prevLat, prevLon, lat, lon, results)
                        val segmentMeters = results[0].toDouble()
                        if (isReliableMileageSegment(
                                segmentMeters,
                                speed,
                                prevAccuracy,
                                accuracy,
                                timestamp - prevTimestamp
                            )
                        ) {
                            totalDistanceM += segmentMeters
                        }
                    }
                    prevLat = lat
                    prevLon = lon
                    prevTimestamp = timestamp
                    prevAccuracy = accuracy
                    hasPrev = true
                }
            }
            // A trip that still has no points is skipped and keeps point_count 0, so the next call
            // selects it again.
            if (pointCount <= 0) continue
            val values = ContentValues().apply {
                put("distance_meters", totalDistanceM)
                put("point_count", pointCount)
            }
            val rows = writableDatabase.update(
                "trips",
                values,
                "id = ?",
                arrayOf(tripId.toString())
            )
            // Counts only trips whose row still existed at update time.
            if (rows > 0) updated++
        }
        return updated
    }

    /**
     * Restores GPS points from a Traccar route response into the local SQLite database.
     *
     * Points are grouped into synthetic trips by detecting gaps ≥ 30 minutes.
     * Duplicates (same timestamp and lat/lon within 0.0001 degrees) are silently skipped.
     * All restored points are marked as uploaded since they originated from Traccar.
     *
     * @return counts of trips created, points inserted and points skipped.
     */
    fun restoreFromTraccar(
        points: List<TraccarRoutePoint>,
        tripType: String = "unclassified"
    ): RestoreResult {
        // An empty list returns at once without opening a transaction.
        if (points.isEmpty()) return RestoreResult(0, 0, 0)

        // Drops points with a non-positive timestamp or with coordinates that are non-finite or
        // out of range. The rest are sorted by time, with latitude and longitude breaking ties, so
        // the trip split below sees the points in order.
        val sorted = points
            .filter { it.timestamp > 0 && it.lat.isFinite() && it.lon.isFinite() && it.lat in -90.0..90.0 && it.lon in -180.0..180.0 }
            .sortedWith(
                compareBy<TraccarRoutePoint> { it.timestamp }
                    .thenBy { it.lat }
                    .thenBy { it.lon }
            )
        if (sorted.isEmpty()) return RestoreResult(0, 0, 0)

        // Everything below is one transaction, so a failed insert rolls back every trip and point
        // created by this call.
        val db = writableDatabase
        db.beginTransaction()
        try {
            var tripsCreated = 0
            var pointsInserted = 0
            var pointsSkipped = 0
            var currentTripId: Long? = null
            // Holds the timestamp of the last point handled, whether inserted or skipped. The
            // value 0 forces a new trip for the first inserted point.
            var prevTimestamp = 0L

            // Track trip IDs for end-time finalisation pass
            val restoredTripIds = mutableListOf<Long>()

            for (pt in sorted) {
                // Check for duplicate: same timestamp + lat/lon within 0.0001 degrees
                val isDuplicate = db.rawQuery(
                    """
                    SELECT 1
                    FROM points
                    WHERE timestamp = ?
                      AND ABS(lat - ?) < 0.0001
                      AND ABS(lon - ?) < 0.0001
                    LIMIT 1
                    """.trimIndent(),
                    arrayOf(pt.timestamp.toString(), pt.lat.toString(), pt.lon.toString())
                ).use { cursor -> cursor.moveToFirst() }

                // The duplicate lookup also sees points inserted earlier in this call, so a point
                // repeated within the input is skipped too. Skipped points still move
                // prevTimestamp, so the gap test measures from them.
                if (isDuplicate) {
                    pointsSkipped++
                    prevTimestamp = pt.timestamp
                    continue
                }

                // Start a new synthetic trip when there is a ≥ 30-minute gap
                if (currentTripId == null ||
                    prevTimestamp <= 0L ||
                    (pt.timestamp - prevTimestamp) >= TRIP_SPLIT_GAP_MS
                ) {
                    // Example: points at minutes 0, 20 and 60 leave a 40-minute gap before the
                    // third, so it opens a second trip. A trip is created only right before its
                    // first point is inserted, so every id in restoredTripIds ends up with at
                    // least one point.
                    val tripValues = ContentValues().apply {
                        put("started_at", pt.timestamp)
                        put("type", tripType.ifBlank { "unclassified" })
                    }
                    currentTripId = db.insertOrThrow("trips", null, tripValues)
                    tripsCreated++
                    restoredTripIds.add(currentTripId)
                }

                // Missing optional values are stored as 0.0, and the bearing is clamped to the 0
                // to 360 range that restoreBackupSnapshot accepts. Since uploaded is 1, getPending
                // never hands these points out.
                val values = ContentValues().apply {
                    put("trip_id", currentTripId)
                    put("timestamp", pt.timestamp)
                    put("lat", pt.lat)
                    put("lon", pt.lon)
                    put("speed", pt.speedMps ?: 0.0)
                    put("bearing", pt.bearing?.coerceIn(0.0, 360.0) ?: 0.0)
                    put("altitude", pt.altitude ?: 0.0)
                    put("accuracy", pt.accuracy ?: 0.0)
                    put("uploaded", 1) // already in Traccar
                    put("source", "TRACCAR")
                }
                db.insertOrThrow("points", null, values)
                pointsInserted++
                prevTimestamp = pt.timestamp
            }

            // Close all restored trips with their last point's timestamp, calculate distance
            for (tripId in restoredTripIds) {
                // MAX over the trip's points gives the end time. It is not null here, because each
                // created trip received a point.
                val lastTs = db.rawQuery(
                    "SELECT MAX(timestamp) FROM points WHERE trip_id = ?",
                    arrayOf(tripId.toString())
                ).use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null }

                if (lastTs != null) {
                    // Imported trips are kept even when they are short.
                    endTrip(tripId, lastTs, discardNoise = false)
                }
            }

            db.setTransactionSuccessful()
            // tripsCreated counts only trips made by this call, because imported points are never
            // attached to existing trips.
            return RestoreResult(tripsCreated, pointsInserted, pointsSkipped)
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Counts reported by restoreFromTraccar. pointsInserted plus pointsSkipped equals the number
     * of points left after the validity filter.
     */
    data class RestoreResult(
        val tripsCreated: Int,
        val pointsInserted: Int,
        val pointsSkipped: Int
    )

    /**
     * Appends one fix as unsent with source LOCAL and returns the new row id; insertOrThrow raises
     * on failure instead of returning -1. The Float speed, bearing and accuracy go into REAL
     * columns. The trip id is stored as given, without checking that the trip exists.
     */
    fun insertLocation(location: Location, tripId: Long): Long {
        val values = ContentValues().apply {
            put("trip_id", tripId)
            put("timestamp", location.time)
            put("lat", location.latitude)
            put("lon", location.longitude)
            put("speed", location.speed)
            put("bearing", location.bearing)
            put("altitude", location.altitude)
            put("accuracy", location.accuracy)
            put("uploaded", 0)
            put("source", "LOCAL")
        }

        return writableDatabase.insertOrThrow("points", null, values)
    }

    /**
     * Returns up to limit unsent points, oldest first. Rows stay pending until markUploaded or
     * markUploadedIfMatching changes them, so calling this again before marking returns the same
     * points.
     */
    fun getPending(limit: Int = 50): List<StoredPoint> {
        val result = mutableListOf<StoredPoint>()
        val db = readableDatabase
        db.rawQuery(
            """
            SELECT id, trip_id, timestamp, lat, lon, speed, bearing, altitude, accuracy
            FROM points
            WHERE uploaded = 0
            ORDER BY timestamp ASC
            LIMIT ?
            """.trimIndent(),
            arrayOf(limit.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // The arguments are positional and follow the SELECT column order. Speed, bearing
                // and accuracy are read as Float, and altitude as Double.
                result.add(
                    StoredPoint(
                        cursor.getLong(0),
                        cursor.getLong(1),
                        cursor.getLong(2),
                        cursor.getDouble(3),
                        cursor.getDouble(4),
                        cursor.getFloat(5),
                        cursor.getFloat(6),
                        cursor.getDouble(7),
                        cursor.getFloat(8)
                    )
                )
            }
        }
        return result
    }

    /**
     * Marks one row by id; an unknown id changes nothing.
     */
    fun markUploaded(id: Long) {
        val values = ContentValues().apply {
            put("uploaded", 1)
        }
        writableDatabase.update("points", values, "id = ?", arrayOf(id.toString()))
    }

    /**
     * Returns every point in the inclusive range, whether sent or not, ordered by time and then
     * id. A reversed range throws IllegalArgumentException.
     */
    fun getPointsForSync(fromTimestamp: Long, toTimestamp: Long): List<StoredPoint> {
        require(fromTimestamp <= toTimestamp) { "Invalid sync time range" }

        val result = mutableListOf<StoredPoint>()
        val db = readableDatabase
        db.rawQuery(
            """
            SELECT
                id,
                trip_id,
                timestamp,
                lat,
                lon,
                speed,
                bearing,
                altitude,
                accuracy
            FROM points
            WHERE timestamp >= ?
              AND timestamp <= ?
            ORDER BY timestamp ASC, id ASC
            """.trimIndent(),
            arrayOf(fromTimestamp.toString(), toTimestamp.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                result.add(
                    StoredPoint(
                        cursor.getLong(0),
                        cursor.getLong(1),
                        cursor.getLong(2),
                        cursor.getDouble(3),
                        cursor.getDouble(4),
                        cursor.getFloat(5),
                        cursor.getFloat(6),
                        cursor.getDouble(7),
                        cursor.getFloat(8)
                    )
                )
            }
        }
        return result
    }

    /**
     * Uses the same test as the duplicate check in restoreFromTraccar: an exact timestamp and both
     * coordinates within 0.0001 degrees.
     */
    fun containsMatchingPoint(timestamp: Long, lat: Double, lon: Double): Boolean {
        val db = readableDatabase
        return db.rawQuery(
            """
            SELECT 1
            FROM points
            WHERE timestamp = ?
              AND ABS(lat - ?) < 0.0001
              AND ABS(lon - ?) < 0.0001
            LIMIT 1
            """.trimIndent(),
            arrayOf(timestamp.toString(), lat.toString(), lon.toString())
        ).use { it.moveToFirst() }
    }

    /**
     * Marks every point that passes the same timestamp and coordinate test as uploaded. Returns
     * how many rows changed, which can be 0 or more than 1.
     */
    fun markUploadedIfMatching(timestamp: Long, lat: Double, lon: Double): Int {
        val values = ContentValues().apply {
            put("uploaded", 1)
        }
        return writableDatabase.update(
            "points",
            values,
            """
            timestamp = ?
                AND ABS(lat - ?) < 0.0001
                AND ABS(lon - ?) < 0.0001
            """.trimIndent(),
            arrayOf(timestamp.toString(), lat.toString(), lon.toString())
        )
    }

    /**
     * A missing trip reads as unclassified, the same default the schema gives new trips.
     */
    fun getTripType(tripId: Long): String {
        return readableDatabase.rawQuery(
            """
            SELECT type
            FROM trips
            WHERE id = ?
            LIMIT 1
            """.trimIndent(),
            arrayOf(tripId.toString())
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else "unclassified"
        }
    }

    /**
     * Decides whether the distance between two consecutive fixes counts toward mileage. It
     * rejects, in this order: a distance that is not finite, not positive or above
     * MAX_SEGMENT_METERS; a non-positive time step; a distance within the worse of two known
     * accuracies; an implied speed above MAX_REASONABLE_TRIP_SPEED_MPS; and a short hop that ends
     * in a fix less accurate than MAX_CREDIBLE_ACCURACY_METERS.
     */
    private fun isReliableMileageSegment(
        distanceMeters: Double,
        speedMps: Double?,
        previousAccuracyMeters: Double?,
        currentAccuracyMeters: Double?,
        elapsedMs: Long
    ): Boolean {
        if (!distanceMeters.isFinite() || distanceMeters <= 0.0 || distanceMeters > MAX_SEGMENT_METERS) {
            return false
        }
        // Equal or reversed timestamps would give a zero or negative divisor for the speed test,
        // so such segments are dropped first.
        if (elapsedMs <= 0L) return false

        // A segment no longer than the worse of both fix accuracies is treated as GPS jitter.
        val previousAccuracy = previousAccuracyMeters?.takeIf { it.isFinite() && it >= 0.0 }
        val currentAccuracy = currentAccuracyMeters?.takeIf { it.isFinite() && it >= 0.0 }
        if (previousAccuracy != null && currentAccuracy != null &&
            distanceMeters <= maxOf(previousAccuracy, currentAccuracy)
        ) {
            return false
        }

        // Example: 400 m in 4,000 ms is 100 m/s, which is above the 80 m/s limit, so the segment
        // is rejected. 400 m in 20,000 ms is 20 m/s and passes.
        val elapsedSeconds = elapsedMs / 1000.0
        val impliedSpeedMps = distanceMeters / elapsedSeconds
        if (!impliedSpeedMps.isFinite() || impliedSpeedMps > MAX_REASONABLE_TRIP_SPEED_MPS) return false

        // This test applies even when the previous accuracy is unknown. Example: the previous
        // accuracy is 10 m, the current one 30 m and the distance 40 m. Since 40 m is more than 30
        // m, the jitter test passes. But 30 m is above the 20 m limit and 40 m is under 45 m, so
        // the segment is rejected.
        if (currentAccuracy != null &&
            currentAccuracy > MAX_CREDIBLE_ACCURACY_METERS &&
            distanceMeters < currentAccuracy * 1.5
        ) {
            return false
        }
        return true
    }

    /**
     * Returns the distance of a single trip in kilometres, calculated from its
     * stored GPS points.
     */
    fun getTripDistanceKm(tripId: Long): Double {
        // Recomputes the distance from the points instead of reading distance_meters, so it also
        // works for an open trip. Ids of 0 or below return 0 without a query.
        if (tripId <= 0L) return 0.0
        var distanceKm = 0.0
        var previousPoint: Pair<Double, Double>? = null
        var previousAccuracy: Double? = null
        var previousTimestamp = 0L
        var hasPrevious = false
        readableDatabase.rawQuery(
            """
            SELECT
                lat,
                lon,
                timestamp,
                speed,
                accuracy
            FROM points
            WHERE trip_id = ?
            ORDER BY timestamp ASC, id ASC
            """.trimIndent(),
            arrayOf(tripId.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val lat = cursor.getDouble(0)
                val lon = cursor.getDouble(1)
                val timestamp = cursor.getLong(2)
                val speed = cursor.getFloat(3).toDouble().takeIf { it.isFinite() && it >= 0.0 }
                val accuracy = cursor.getFloat(4).toDouble().takeIf { it.isFinite() && it >= 0.0 }
                if (hasPrevious) {
                    val results = FloatArray(1)
                    // previousPoint is always set once hasPrevious is true, so the 0.0 fallbacks
                    // are never reached.
                    Location.distanceBetween(
                        previousPoint?.first ?: 0.0,
                        previousPoint?.second ?: 0.0,
                        lat,
                        lon,
                        results
                    )
                    val segmentMeters = results[0].toDouble()
                    if (isReliableMileageSegment(
                            segmentMeters,
                            speed,
                            previousAccuracy,
                            accuracy,
                            timestamp - previousTimestamp
                        )
                    ) {
                        distanceKm += segmentMeters / 1000.0
                    }
                }
                previousPoint = Pair(lat, lon)
                previousAccuracy = accuracy
                previousTimestamp = timestamp
                hasPrevious = true
            }
        }
        return distanceKm
    }

    /** Returns local GPS mileage grouped by persisted trip metadata. */
    fun getLocalMileageKm(fromTimestamp: Long, toTimestamp: Long): MileageSummary {
        // Points are filtered by their own timestamps, so only the part of a trip inside the range
        // is measured, and a segment counts only when both its ends are in range.
        var personalKm = 0.0
        var businessKm = 0.0
        var commuteKm = 0.0
        var unclassifiedKm = 0.0
        var previousTripId = -1L
        var previousPoint: Pair<Double, Double>? = null
        var previousAccuracy: Double? = null
        var previousTimestamp = 0L
        var hasPrevious = false

        // The LEFT JOIN keeps points whose trip row is missing, and COALESCE gives them the type
        // unclassified. Ordering by trip first keeps each trip's points together for the walk
        // below.
        readableDatabase.rawQuery(
            """
            SELECT
                p.trip_id,
                p.lat,
                p.lon,
                p.timestamp,
                p.speed,
                p.accuracy,
                COALESCE(t.type, 'unclassified')
            FROM points p
            LEFT JOIN trips t
                ON t.id = p.trip_id
            WHERE p.timestamp >= ?
              AND p.timestamp <= ?
              AND p.trip_id > 0
            ORDER BY p.trip_id ASC, p.timestamp ASC, p.id ASC
            """.trimIndent(),
            arrayOf(fromTimestamp.toString(), toTimestamp.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val tripId = cursor.getLong(0)
                val lat = cursor.getDouble(1)
                val lon = cursor.getDouble(2)
                val timestamp = cursor.getLong(3)
                val speed = cursor.getFloat(4).toDouble().takeIf { it.isFinite() && it >= 0.0 }
                val accuracy = cursor.getFloat(5).toDouble().takeIf { it.isFinite() && it >= 0.0 }
                // Types are lower-cased and trimmed before matching, so the capitalised values
                // written by updateTripType reach their own buckets. Any other type, unclassified
                // included, goes to unclassifiedKm.
                val type = cursor.getString(6)?.lowercase(Locale.ROOT)?.trim().orEmpty()
                // A change of trip id starts a new chain: the first point of each trip only
                // becomes the previous point and adds no distance.
                if (hasPrevious && tripId == previousTripId) {
                    val results = FloatArray(1)
                    Location.distanceBetween(
                        previousPoint?.first ?: 0.0,
                        previousPoint?.second ?: 0.0,
                        lat,
                        lon,
                        results
                    )
                    val segmentMeters = results[0].toDouble()
                    if (isReliableMileageSegment(
                            segmentMeters,
                            speed,
                            previousAccuracy,
                            accuracy,
                            timestamp - previousTimestamp
                        )
                    ) {
                        val km = segmentMeters / 1000.0
                        when (type) {
                            "business" -> businessKm += km
                            "personal" -> personalKm += km
                            "commute" -> commuteKm += km
                            else -> unclassifiedKm += km
                        }
                    }
                }
                previousTripId = tripId
                previousPoint = Pair(lat, lon)
                previousAccuracy = accuracy
                previousTimestamp = timestamp
                hasPrevious = true
            }
        }

        return MileageSummary(
            personalKm = personalKm,
            businessKm = businessKm,
            commuteKm = commuteKm,
            unclassifiedKm = unclassifiedKm,
            totalKm = personalKm + businessKm + commuteKm + unclassifiedKm
        )
    }

    /**
     * One point of a route returned by getRoutes; speedMps is the stored speed, or 0.0 when the
     * column is null.
     */
    data class RoutePoint(
        val lat: Double,
        val lon: Double,
        val timestamp: Long,
        val speedMps: Double = 0.0
    )

    /**
     * A trip together with its points that fall inside the requested range. distanceMeters is the
     * stored summary for the whole trip, not a sum over the listed points.
     */
    data class RouteTrip(
        val id: Long,
        val startedAt: Long,
        val endedAt: Long?,
        val type: String,
        val distanceMeters: Double,
        val points: List<RoutePoint>
    )

    /**
     * Lists the trips that have at least one point in the inclusive range, ordered by their first
     * point within the range, and loads each trip's points with a second query. Points whose trip
     * row is gone are left out by the inner JOIN. The trip columns come from the joined trip row,
     * which is the same for every point in a group.
     */
    fun getRoutes(fromTimestamp: Long, toTimestamp: Long): List<RouteTrip> {
        val result = mutableListOf<RouteTrip>()
        readableDatabase.rawQuery(
            """
            SELECT
                p.trip_id,
                t.started_at,
                t.ended_at,
                t.type,
                t.distance_meters
            FROM points p
            JOIN trips t ON t.id = p.trip_id
            WHERE p.trip_id > 0
              AND p.timestamp >= ?
              AND p.timestamp <= ?
            GROUP BY p.trip_id
            ORDER BY MIN(p.timestamp) ASC
            """.trimIndent(),
            arrayOf(fromTimestamp.toString(), toTimestamp.toString())
        ).use { tripCursor ->
            while (tripCursor.moveToNext()) {
                val tripId = tripCursor.getLong(0)
                val points = mutableListOf<RoutePoint>()
                // The inner query repeats the time bounds, so a trip that runs past the range
                // returns only its clipped part. It runs once per trip while the trip cursor is
                // still open.
                readableDatabase.rawQuery(
                    """
                    SELECT lat, lon, timestamp, speed
                    FROM points
                    WHERE trip_id = ?
                      AND timestamp >= ?
                      AND timestamp <= ?
                    ORDER BY timestamp ASC
                    """.trimIndent(),
                    arrayOf(tripId.toString(), fromTimestamp.toString(), toTimestamp.toString())
                ).use { pc ->
                    while (pc.moveToNext()) {
                        points.add(
                            RoutePoint(
                                pc.getDouble(0),
                                pc.getDouble(1),
                                pc.getLong(2),
                                if (pc.isNull(3)) 0.0 else pc.getDouble(3)
                            )
                        )
                    }
                }
                // Skips a trip whose in-range points are gone by the time the inner query runs.
                if (points.isNotEmpty()) {
                    result.add(
                        RouteTrip(
                            id = tripId,
                            startedAt = tripCursor.getLong(1),
                            endedAt = if (tripCursor.isNull(2)) null else tripCursor.getLong(2),
                            type = tripCursor.getString(3),
                            distanceMeters = tripCursor.getDouble(4),
                            points = points
                        )
                    )
                }
            }
        }
        return result
    }

    /** IDs of the trips closed by [reconcileZeroPointOrphanTrips]. */
    data class OrphanReconciliationResult(val closedTripIds: List<Long>)

    /**
     * Closes open trips that have no GPS points and are followed by a newer
     * open trip. The newest open trip is left untouched.
     */
    fun reconcileZeroPointOrphanTrips(): OrphanReconciliationResult {
        /**
         * The read and the updates share one transaction. If any update fails, the check below
         * throws and none of the closures from this call is kept.
         */
        val db = writableDatabase
        val closedTripIds = ArrayList<Long>()
        db.beginTransaction()
        try {
            // Local type holding one open trip together with its actual point count from the LEFT
            // JOIN.
            data class OpenTrip(val id: Long, val startedAt: Long, val pointCount: Long)
            val openTrips = ArrayList<OpenTrip>()
            db.rawQuery(
                """
                SELECT
                    t.id,
                    t.started_at,
                    COUNT(p.id)
                FROM trips t
                LEFT JOIN points p
                    ON p.trip_id = t.id
                WHERE t.ended_at IS NULL
                GROUP BY t.id, t.started_at
                ORDER BY t.started_at ASC, t.id ASC
                """.trimIndent(),
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    openTrips += OpenTrip(
                        id = cursor.getLong(0),
                        startedAt = cursor.getLong(1),
                        pointCount = cursor.getLong(2)
                    )
                }
            }

            // An empty open trip followed by a later one is closed one
            // millisecond before its successor started, with zero distance.
            for (index in 0 until openTrips.lastIndex) {
                val trip = openTrips[index]
                val successor = openTrips[index + 1]
                // Example: open trip A starts at 1,000 with no points and open trip B starts at
                // 5,000, so A is closed with ended_at 4,999. A trip with points, or one that
                // starts at the same time as its successor, stays open. The last open trip has no
                // successor and is never touched.
                if (trip.pointCount == 0L && trip.startedAt < successor.startedAt) {
                    val values = ContentValues().apply {
                        put("ended_at", successor.startedAt - 1L)
                        put("distance_meters", 0.0)
                        put("point_count", 0)
                    }
                    // The extra ended_at IS NULL condition changes only a row that is still open.
                    // Any result other than exactly one changed row throws IllegalStateException,
                    // setTransactionSuccessful is then skipped, and every closure in this pass is
                    // rolled back.
                    val updated = db.update(
                        "trips",
                        values,
                        "id = ? AND ended_at IS NULL",
                        arrayOf(trip.id.toString())
                    )
                    check(updated == 1) { "Failed to reconcile orphan trip ${trip.id}" }
                    closedTripIds += trip.id
                }
            }

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return OrphanReconciliationResult(closedTripIds)
    }

    /**
     * Returns the timestamp of the most recent point of the trip whose speed
     * is at least the given minimum and whose accuracy is within the given
     * maximum, or null if there is none or the arguments are invalid.
     */
    fun getLastReliableMotionTimestamp(
        tripId: Long,
        minimumSpeedKmh: Float,
        maximumAccuracyM: Float
    ): Long? {
        // A non-positive trip id, or a limit that is negative or not finite, returns null without
        // a query.
        if (tripId <= 0L || !minimumSpeedKmh.isFinite() || minimumSpeedKmh < 0f ||
            !maximumAccuracyM.isFinite() || maximumAccuracyM < 0f
        ) {
            return null
        }
        // Points store speed in metres per second, so the limit is converted from km/h: 18 km/h
        // becomes 5 m/s. Both limits are inclusive in the query.
        val minimumSpeedMps = minimumSpeedKmh / 3.6f
        return readableDatabase.rawQuery(
            """
            SELECT timestamp
            FROM points
            WHERE trip_id = ?
              AND speed >= ?
              AND accuracy <= ?
            ORDER BY timestamp DESC, id DESC
            LIMIT 1
            """.trimIndent(),
            arrayOf(
                tripId.toString(),
                minimumSpeedMps.toString(),
                maximumAccuracyM.toString()
            )
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null }
    }

    /**
     * Returns the open trip with the latest start, or null when every trip has ended.
     */
    fun getActiveTripId(): Long? {
        readableDatabase.rawQuery(
            "SELECT id FROM trips WHERE ended_at IS NULL ORDER BY started_at DESC LIMIT 1",
            null
        ).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getLong(0) else null
        }
    }

    /**
     * True exactly when getActiveTripId finds an open trip.
     */
    fun hasActiveTrip(): Boolean = getActiveTripId() != null

    /**
     * Trip and point row counts written by streamBackupSnapshot or read by restoreBackupSnapshot.
     */
    data class BackupSnapshotCounts(val tripCount: Long, val pointCount: Long)

    /**
     * Streams all trips and points as JSON lines within a single transaction,
     * so both outputs come from the same snapshot. Fails while a trip is
     * still open.
     */
    fun streamBackupSnapshot(
        writeTrips: (((String) -> Unit) -> Unit) -> Unit,
        writePoints: (((String) -> Unit) -> Unit) -> Unit
    ): BackupSnapshotCounts {
        val db = readableDatabase
        db.beginTransaction()
        try {
            val activeTrips = db.rawQuery(
                "SELECT COUNT(*) FROM trips WHERE ended_at IS NULL",
                null
            ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else 0L }
            require(activeTrips == 0L) {
                "Cannot create full backup while a journey is active"
            }

            var tripCount = 0L
            var pointCount = 0L
            // Each writer receives a block and must invoke it with an emit function. The block
            // then runs the query and calls emit once per row with a single-line JSON string. If a
            // writer never invokes its block, that count stays 0. The field names match the keys
            // that restoreBackupSnapshot reads.
            writeTrips { emit ->
                db.rawQuery(
                    """
                    SELECT
                        id,
                        started_at,
                        ended_at,
                        type,
                        distance_meters,
                        point_count
                    FROM trips
                    ORDER BY id ASC
                    """.trimIndent(),
                    null
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        // JSONObject.NULL keeps the ended_at key present for a null value, which
                        // restoreBackupSnapshot reads back through isNull.
                        emit(
                            JSONObject()
                                .put("id", cursor.getLong(0))
                                .put("started_at", cursor.getLong(1))
                                .put(
                                    "ended_at",
                                    if (cursor.isNull(2)) JSONObject.NULL else cursor.getLong(2)
                                )
                                .put("type", cursor.getString(3))
                                .put("distance_meters", cursor.getDouble(4))
                                .put("point_count", cursor.getLong(5))
                                .toString()
                        )
                        // The row is counted only after emit returns, so an emit that throws
                        // leaves the row uncounted and ends the transaction without committing.
                        tripCount++
                    }
                }
            }
            // Points are written after trips and in id order, so restoreBackupSnapshot has
            // inserted every trip before reading any point that references it.
            writePoints { emit ->
                db.rawQuery(
                    """
                    SELECT
                        id,
                        trip_id,
                        timestamp,
                        lat,
                        lon,
                        speed,
                        bearing,
                        altitude,
                        accuracy,
                        uploaded,
                        source
                    FROM points
                    ORDER BY id ASC
                    """.trimIndent(),
                    null
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        emit(
                            JSONObject()
                                .put("id", cursor.getLong(0))
                                .put("trip_id", cursor.getLong(1))
                                .put("timestamp", cursor.getLong(2))
                                .put("lat", cursor.getDouble(3))
                                .put("lon", cursor.getDouble(4))
                                .put("speed", cursor.getDouble(5))
                                .put("bearing", cursor.getDouble(6))
                                .put("altitude", cursor.getDouble(7))
                                .put("accuracy", cursor.getDouble(8))
                                .put("uploaded", cursor.getInt(9))
                                .put("source", cursor.getString(10))
                                .toString()
                        )
                        pointCount++
                    }
                }
            }
            db.setTransactionSuccessful()
            return BackupSnapshotCounts(tripCount, pointCount)
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Counts finished trips that have at least one stored point. Closed empty trips, such as those
     * closed by reconcileZeroPointOrphanTrips, and trips whose point_count is still 0 are left
     * out.
     */
    fun completedTripCount(): Int {
        val db = readableDatabase
        return db.rawQuery(
            """
            SELECT COUNT(*)
            FROM trips
            WHERE ended_at IS NOT NULL
              AND point_count > 0
            """.trimIndent(),
            emptyArray()
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
    }

    /**
     * Counts points still waiting for upload, using the same uploaded = 0 filter as getPending but
     * without its limit.
     */
    fun pendingCount(): Int {
        val db = readableDatabase
        return db.rawQuery("SELECT COUNT(*) FROM points WHERE uploaded = 0", emptyArray()).use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
    }

    /**
     * Result of getOrStartTrip; created is false when an existing open trip was returned.
     */
    data class StartTripResult(val tripId: Long, val created: Boolean)

    /**
     * Kilometres per trip type; totalKm is the sum of the four buckets.
     */
    data class MileageSummary(val personalKm: Double, val businessKm: Double, val commuteKm: Double, val unclassifiedKm: Double, val totalKm: Double)

    /**
     * Sums kilometres per trip type with a simpler filter than the other distance methods: each
     * consecutive pair of points in one trip counts if the two are between 0.001 and 5 km apart,
     * with no accuracy, speed or time test. Points before fromTimestamp serve only as starting
     * points, so the segment that crosses into the range counts in full.
     */
    fun getMileageSummary(fromTimestamp: Long, toTimestamp: Long): MileageSummary {
        var personal = 0.0; var business = 0.0; var commute = 0.0; var unclassified = 0.0
        val db = readableDatabase
        /**
         * Trips are selected by overlap: started by toTimestamp, and ended no earlier than
         * fromTimestamp (an open trip counts as ending at toTimestamp). The inner JOIN drops
         * points whose trip row is gone.
         */
        // Bound as integers: COALESCE has no column affinity, so a text argument would compare
        // above every stored end time and no trip would ever be selected.
        db.rawQueryWithFactory(
            { _, driver, table, query ->
                longArrayOf(toTimestamp, toTimestamp, toTimestamp, fromTimestamp)
                    .forEachIndexed { index, value -> query.bindLong(index + 1, value) }
                // The four values fill the placeholders in order: the limit on point time, the
                // limit on trip start, the end used for open trips, and the lower bound on trip
                // end.
                SQLiteCursor(driver, table, query)
            },
            """
            SELECT p.trip_id, p.timestamp, p.lat, p.lon, t.type
            FROM points p
            JOIN trips t ON t.id = p.trip_id
            WHERE p.trip_id > 0
              AND p.timestamp <= ?
              AND t.started_at <= ?
              AND COALESCE(t.ended_at, ?) >= ?
            ORDER BY p.trip_id ASC, p.timestamp ASC
            """.trimIndent(),
            null,
            null
        ).use { cursor ->
            var prevTripId = -1L
            var prevLat: Double? = null; var prevLon: Double? = null
            while (cursor.moveToNext()) {
                val tripId = cursor.getLong(0)
                val timestamp = cursor.getLong(1)
                val lat = cursor.getDouble(2); val lon = cursor.getDouble(3)
                val type = cursor.getString(4)
                // Example: for a range starting at 10,000, a trip's points at 9,000 and 11,000
                // form one segment, which counts because its later point is in range. A pair with
                // both points before 10,000 is skipped.
                if (tripId == prevTripId && prevLat != null && prevLon != null && timestamp >= fromTimestamp) {
                    val results = FloatArray(1)
                    Location.distanceBetween(prevLat, prevLon, lat, lon, results)
                    val km = results[0] / 1000.0
                    // Segments shorter than 1 m or longer than 5 km are left out; both bounds are
                    // inclusive.
                    if (km in 0.001..5.0) {
                        // The type is lower-cased and trimmed as in getLocalMileageKm, so a null
                        // or unknown type falls to unclassified.
                        when (type?.lowercase(Locale.ROOT)?.trim()) {
                            "business" -> business += km
                            "personal" -> personal += km
                            "commute" -> commute += km
                            else -> unclassified += km
                        }
                    }
                }
                prevTripId = tripId
                prevLat = lat; prevLon = lon
            }
        }
        return MileageSummary(personal, business, commute, unclassified, personal + business + commute + unclassified)
    }

    /**
     * The schema name and version, plus the thresholds shared by the segment filter, the noise
     * check and the trip split in restoreFromTraccar.
     */
    private companion object {
        const val DATABASE_NAME = "trip_logger.db"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files, so each
         * increase needs a matching oldVersion block.
         */
        const val DATABASE_VERSION = 4
        /**
         * 300,000 ms is 5 minutes. endTrip can discard trips shorter than this if they also
         * covered less than NOISE_MIN_DISTANCE_M.
         */
        const val NOISE_MIN_DURATION_MS = 300_000L
        private const val NOISE_MIN_DISTANCE_M = 50.0
        /**
         * 30 minutes, or 1,800,000 ms. A gap this long or longer between imported points starts a
         * new trip.
         */
        private const val TRIP_SPLIT_GAP_MS = 30L * 60L * 1000L
        /**
         * The upper bound in metres for one counted segment; longer hops add nothing to the
         * distance.
         */
        private const val MAX_SEGMENT_METERS = 5_000.0
        /**
         * A fix whose accuracy is worse than this many metres must be at least 1.5 times its
         * accuracy away from the previous fix for the segment to count.
         */
        private const val MAX_CREDIBLE_ACCURACY_METERS = 20.0
        private const val MAX_REASONABLE_TRIP_SPEED_MPS = 80.0 // 288 km/h
    }
}
