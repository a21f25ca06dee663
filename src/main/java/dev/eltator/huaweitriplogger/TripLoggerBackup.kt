/*
 * Writes, checks and restores a zip backup of trips, GPS points and portable settings. create
 * streams store rows into two JSONL entries while hashing each entry and the whole archive, then
 * adds preferences, a manifest and a checksum list, and finally rereads the result through verify.
 * verify makes one pass over the entries, rejecting unknown or repeated names, counting and
 * hashing JSONL rows, and then compares the counts with the manifest and the hashes with the
 * checksum list. restore runs verify, reads the archive a second time into memory, validates every
 * setting, imports the rows, and writes settings only after the import.
 */
package dev.eltator.huaweitriplogger

import android.content.Context
import android.net.Uri
import android.os.Build
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONObject

/**
 * Backup format v1:
 *
 *   trips.jsonl       - trip records, one JSON object per line
 *   points.jsonl      - GPS sample table, streamed as JSONL
 *   preferences.json  - portable UI and upload settings, without credentials
 *   manifest.json     - format, schema, app and exact row-count metadata
 *   checksums.sha256  - SHA-256 for the four non-checksum entries
 *
 * Licence data and API passwords are excluded.
 */
object TripLoggerBackup {
    /**
     * Written into the manifest and compared for exact equality by verify, so an archive with any
     * other value is refused.
     */
    private const val FORMAT_VERSION = 1
    /**
     * Also compared exactly by verify, so an archive recorded with a different schema number
     * cannot be verified or restored.
     */
    private const val DATABASE_SCHEMA_VERSION = 3

    /**
     * Whitelist of archive names: verify and restore throw on any other name, and both require
     * each of these five to appear exactly once.
     */
    private val REQUIRED_ENTRIES = setOf(
        "trips.jsonl",
        "points.jsonl",
        "preferences.json",
        "manifest.json",
        "checksums.sha256",
    )

    /**
     * The counts come from verify's reread of the written archive, and sha256 is the lowercase hex
     * hash of every byte of the zip file.
     */
    data class BackupResult(
        val tripCount: Long,
        val pointCount: Long,
        val sha256: String,
    )

    data class VerificationResult(
        val tripCount: Long,
        val pointCount: Long,
    )

    data class RestoreResult(
        val tripCount: Long,
        val pointCount: Long,
    )

    /**
     * Throws IllegalArgumentException while a trip is active. The destination is opened with mode
     * "w", and the method returns only after the written archive has passed verify.
     */
    fun create(context: Context, destination: Uri): BackupResult {
        val appContext = context.applicationContext
        val store = PointStore(appContext)
        require(!store.hasActiveTrip()) { "Finish the active journey before creating a backup" }

        // The digest sits under ZipOutputStream, so it hashes the compressed archive bytes,
        // including the central directory written when the zip stream closes.
        val wholeArchive = MessageDigest.getInstance("SHA-256")
        // A null stream from the resolver turns into IllegalStateException. The nested use blocks
        // close the zip, then the digest stream, then the raw stream.
        val counts = appContext.contentResolver.openOutputStream(destination, "w")?.use { raw ->
            DigestOutputStream(BufferedOutputStream(raw), wholeArchive).use { digestStream ->
                ZipOutputStream(digestStream).use { zip ->
                    val tripsDigest = MessageDigest.getInstance("SHA-256")
                    // Each entry digest is fed exactly the bytes written to its entry, so it can
                    // be compared with the value that verifyJsonLines recomputes.
                    val pointsDigest = MessageDigest.getInstance("SHA-256")

                    // Each lambda opens its entry, hands a row writer to the collector it
                    // receives, then closes the entry. Rows therefore land in whichever entry is
                    // open when the store calls that writer. The returned counts go into the
                    // manifest and are later compared with verify.
                    val counts = store.streamBackupSnapshot(
                        { collector ->
                            zip.putNextEntry(ZipEntry("trips.jsonl"))
                            // Every row is written with a trailing newline, so the entry ends in
                            // '\n'. This matches verifyJsonLines, which hashes each line followed
                            // by '\n'.
                            collector { row ->
                                val bytes = "$row\n".toByteArray(StandardCharsets.UTF_8)
                                tripsDigest.update(bytes)
                                zip.write(bytes)
                            }
                            zip.closeEntry()
                        },
                        { collector ->
                            zip.putNextEntry(ZipEntry("points.jsonl"))
                            collector { row ->
                                val bytes = "$row\n".toByteArray(StandardCharsets.UTF_8)
                                pointsDigest.update(bytes)
                                zip.write(bytes)
                            }
                            zip.closeEntry()
                        },
                    )

                    // The hash is taken over the same UTF-8 text that writeTextEntry writes, so
                    // verify's hash of the entry text matches it.
                    val preferencesText = buildPortablePreferences(appContext).toString(2)
                    val preferencesSha256 = MessageDigest.getInstance("SHA-256")
                        .digest(preferencesText.toByteArray(StandardCharsets.UTF_8))
                    writeTextEntry(zip, "preferences.json", preferencesText)

                    // trip_count and point_count must later equal the number of non-empty lines
                    // that verify counts in each JSONL entry.
                    val manifestText = JSONObject()
                        .put("format", "TripLogger Backup")
                        .put("format_version", FORMAT_VERSION)
                        .put("database_schema_version", DATABASE_SCHEMA_VERSION)
                        .put("created_at", Instant.now().toString())
                        .put("app_version_name", getVersionName(appContext))
                        .put("app_version_code", getVersionCode(appContext))
                        .put("trip_count", counts.tripCount)
                        .put("point_count", counts.pointCount)
                        .toString(2)
                    val manifestSha256 = MessageDigest.getInstance("SHA-256")
                        .digest(manifestText.toByteArray(StandardCharsets.UTF_8))
                    writeTextEntry(zip, "manifest.json", manifestText)

                    // Uses the "hash, two spaces, name" line form that parseChecksums accepts.
                    // Calling digest() finishes each per-entry digest.
                    val checksums = buildString {
                        append(tripsDigest.digest().hex()).append("  trips.jsonl\n")
                        append(pointsDigest.digest().hex()).append("  points.jsonl\n")
                        append(preferencesSha256.hex()).append("  preferences.json\n")
                        append(manifestSha256.hex()).append("  manifest.json\n")
                    }
                    writeTextEntry(zip, "checksums.sha256", checksums)
                    counts
                }
            }
        } ?: error("Unable to open backup destination")

        // Read only after the use blocks have closed, so the hash covers the complete file,
        // including the zip trailer.
        val archiveSha256 = wholeArchive.digest().hex()

        // A backup is not considered successful until the archive that was
        // just written can be reopened, parsed and validated from storage.
        val verification = verify(appContext, destination)
        check(verification.tripCount == counts.tripCount) { "Backup verification trip count mismatch" }
        check(verification.pointCount == counts.pointCount) { "Backup verification point count mismatch" }

        return BackupResult(verification.tripCount, verification.pointCount, archiveSha256)
    }

    /**
     * Entry order inside the zip does not matter, because each result is stored in a local and all
     * cross-checks run after the loop. Failures surface as IllegalArgumentException from require,
     * as JSONException from bad JSON, or as IllegalStateException if the source cannot be opened.
     */
    fun verify(context: Context, source: Uri): VerificationResult {
        val seenEntries = mutableSetOf<String>()
        var manifest: JSONObject? = null
        var checksums: String? = null
        var preferencesSeen = false

        var tripsSha256: String? = null
        var pointsSha256: String? = null
        var preferencesSha256: String? = null
        var manifestSha256: String? = null
        var tripCount = 0L
        var pointCount = 0L

        context.applicationContext.contentResolver.openInputStream(source)?.use { raw ->
            ZipInputStream(raw.buffered()).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    val name = entry.name
                    // The name is checked before any bytes are read, so an unexpected entry is
                    // rejected without buffering its content.
                    if (name !in REQUIRED_ENTRIES) {
                        throw IllegalArgumentException("Unexpected backup entry: $name")
                    }
                    if (!seenEntries.add(name)) {
                        throw IllegalArgumentException("Duplicate backup entry: $name")
                    }

                    // The JSONL entries are streamed line by line, while the other three are read
                    // whole, with a limit of 1 MiB each.
                    when (name) {
                        "trips.jsonl" -> {
                            val result = verifyJsonLines(zip)
                            tripsSha256 = result.first
                            tripCount = result.second
                        }
                        "points.jsonl" -> {
                            val result = verifyJsonLines(zip)
                            pointsSha256 = result.first
                            pointCount = result.second
                        }
                        "preferences.json" -> {
                            val text = readCurrentEntryText(zip)
                            // Parsed only so that malformed JSON throws here. The hash is taken
                            // over the raw text.
                            JSONObject(text)
                            preferencesSeen = true
                            preferencesSha256 = sha256(text.toByteArray(StandardCharsets.UTF_8))
                        }
                        "manifest.json" -> {
                            val text = readCurrentEntryText(zip)
                            manifest = JSONObject(text)
                            manifestSha256 = sha256(text.toByteArray(StandardCharsets.UTF_8))
                        }
                        "checksums.sha256" -> checksums = readCurrentEntryText(zip)
                    }
                    zip.closeEntry()
                }
            }
        } ?: error("Unable to open backup for verification")

        // Missing names are sorted so the error message is deterministic, for example "missing:
        // manifest.json, points.jsonl".
        val missing = REQUIRED_ENTRIES - seenEntries
        require(missing.isEmpty()) { "Backup is incomplete; missing: ${missing.sorted().joinToString(", ")}" }
        require(preferencesSeen) { "Backup preferences are missing" }

        val checkedManifest = manifest ?: throw IllegalArgumentException("Backup manifest is missing")
        require(checkedManifest.optString("format") == "TripLogger Backup") { "Not a TripLogger backup" }
        // optInt falls back to -1 when the key is absent or not numeric, so either case fails the
        // equality check.
        require(checkedManifest.optInt("format_version", -1) == FORMAT_VERSION) { "Unsupported backup format version" }
        require(checkedManifest.optInt("database_schema_version", -1) == DATABASE_SCHEMA_VERSION) {
            "Unsupported database schema version"
        }
        // The default of -1 can never equal a count, which starts at 0, so a missing count field
        // always fails.
        require(checkedManifest.optLong("trip_count", -1L) == tripCount) { "Backup trip count does not match manifest" }
        require(checkedManifest.optLong("point_count", -1L) == pointCount) { "Backup point count does not match manifest" }

        // The list must name exactly the four data entries. Extra or absent lines fail here,
        // before any single hash is compared.
        val expected = parseChecksums(checksums ?: throw IllegalArgumentException("Backup checksums are missing"))
        require(expected.keys == REQUIRED_ENTRIES - "checksums.sha256") { "Backup checksum list is invalid" }
        require(expected["trips.jsonl"] == tripsSha256) { "Trip data checksum failed" }
        require(expected["points.jsonl"] == pointsSha256) { "Point data checksum failed" }
        require(expected["preferences.json"] == preferencesSha256) { "Backup preferences checksum failed" }
        require(expected["manifest.json"] == manifestSha256) { "Backup manifest checksum failed" }

        return VerificationResult(tripCount, pointCount)
    }

    /**
     * The archive is read twice: once by verify and once here. The second read keeps every row as
     * a string in memory before handing the rows to the store.
     */
    fun restore(context: Context, source: Uri): RestoreResult {
        val appContext = context.applicationContext
        val verified = verify(appContext, source)
        val tripRows = mutableListOf<String>()
        val pointRows = mutableListOf<String>()
        var preferences: JSONObject? = null

        appContext.contentResolver.openInputStream(source)?.use { raw ->
            ZipInputStream(raw.buffered()).use { zip ->
                val seen = linkedSetOf<String>()
                while (true) {
                    val entry = zip.nextEntry ?: break
                    val name = entry.name
                    if (name !in REQUIRED_ENTRIES) {
                        throw IllegalArgumentException("Unexpected backup entry: $name")
                    }
                    if (!seen.add(name)) {
                        throw IllegalArgumentException("Duplicate backup entry: $name")
                    }

                    when (name) {
                        "trips.jsonl" -> readRestoreJsonLines(zip, tripRows)
                        "points.jsonl" -> readRestoreJsonLines(zip, pointRows)
                        "preferences.json" -> {
                            // Preferences are small; reject oversized entries.
                            val text = readRestoreText(zip, 256 * 1024)
                            preferences = JSONObject(text)
                        }
                        // Manifest and checksums were checked by verify; skip them with a size limit.
                        else -> drainRestoreEntry(zip, 1024 * 1024)
                    }
                    zip.closeEntry()
                }
                require(seen == REQUIRED_ENTRIES) { "Backup is incomplete" }
            }
        } ?: error("Unable to open backup for restore")

        // The counts from the second read must match verify's counts. Otherwise the source changed
        // between the two reads.
        require(tripRows.size.toLong() == verified.tripCount) {
            "Restore trip count changed during read"
        }
        require(pointRows.size.toLong() == verified.pointCount) {
            "Restore point count changed during read"
        }
        val settings = requireNotNull(preferences) { "Backup preferences are missing" }
        // getBoolean, getInt and getString throw JSONException when a key is missing or has the
        // wrong type. The opt* calls below make their fields optional.
        val automaticTracking = settings.getBoolean("automatic_tracking")
        val gpsSeconds = settings.getInt("gps_sample_seconds")
        require(gpsSeconds in AppPrefs.GPS_SAMPLE_OPTIONS) { "Invalid GPS sampling interval" }
        // A missing value falls back to the app default. A stored 0.5 is rejected by the range
        // check below, while 1.0 and 50.0 both pass.
        val startSpeed = settings.optDouble("auto_start_speed_kmh", AppPrefs.DEFAULT_AUTO_START_SPEED_KMH.toDouble()).toFloat()
        require(startSpeed in 1.0f..50.0f) {
            "Invalid automatic start speed"
        }
        val funMode = settings.optBoolean("fun_mode", false)
        val speedUnit = settings.getString("speed_unit")
        require(speedUnit in setOf("mph", "kmh")) { "Invalid speed unit" }
        val tripType = settings.getString("trip_type")
        // Any non-blank string is accepted. No fixed list of trip types is enforced here.
        require(tripType.isNotBlank()) { "Invalid trip type" }

        val uiTheme = settings.getString("ui_theme")
        require(uiTheme in setOf("Dark", "Light", "System")) { "Invalid UI theme" }

        val traccarEnabled = settings.getBoolean("traccar_enabled")
        val serverUrl = settings.getString("server_url")
        val deviceId = settings.getString("device_id")
        val traccarPolicy = settings.getString("traccar_upload_policy")
        require(traccarPolicy in AppPrefs.TRACCAR_UPLOAD_POLICY_OPTIONS) { "Invalid Traccar upload policy" }
        val traccarHeartbeat = settings.getInt("traccar_heartbeat_minutes")
        require(traccarHeartbeat in AppPrefs.TRACCAR_HEARTBEAT_OPTIONS) { "Invalid Traccar heartbeat interval" }

        val apiUrl = settings.getString("api_url")
        val apiUsername = settings.getString("api_username")
        val apiDeviceId = settings.getString("api_device_id")
        // optBoolean defaults to true, so an archive must state both flags explicitly as false. If
        // a flag is missing, the restore is refused.
        require(!settings.optBoolean("api_password_included", true)) { "Backup unexpectedly contains an API password" }
        require(!settings.optBoolean("licence_included", true)) { "Backup unexpectedly contains licence data" }

        // Validation of all settings happens before this call, so a bad setting stops the restore
        // before the database is touched.
        val restored = PointStore(appContext).restoreBackupSnapshot(tripRows.asSequence(), pointRows.asSequence())
        require(restored.tripCount == verified.tripCount) { "Restored database count mismatch" }
        require(restored.pointCount == verified.pointCount) { "Restored database count mismatch" }

        // Commit settings only after the database import succeeds.
        AppPrefs.setAutomaticTracking(appContext, automaticTracking)
        AppPrefs.setGpsSampleSeconds(appContext, gpsSeconds)
        AppPrefs.setAutoStartSpeedKmh(appContext, startSpeed)
        AppPrefs.setFunMode(appContext, funMode)
        AppPrefs.setSpeedUnit(appContext, speedUnit)
        AppPrefs.setTripType(appContext, tripType)
        AppPrefs.setUiTheme(appContext, uiTheme)
        AppPrefs.setTraccarEnabled(appContext, traccarEnabled)
        AppPrefs.setServerUrl(appContext, serverUrl)
        AppPrefs.setDeviceId(appContext, deviceId)
        AppPrefs.setTraccarUploadPolicy(appContext, traccarPolicy)
        AppPrefs.setTraccarHeartbeatMinutes(appContext, traccarHeartbeat)
        AppPrefs.setApiUrl(appContext, apiUrl)
        AppPrefs.setApiUsername(appContext, apiUsername)
        AppPrefs.setApiDeviceId(appContext, apiDeviceId)

        return RestoreResult(restored.tripCount, restored.pointCount)
    }

    /**
     * Splits the entry on '\n' bytes. This is safe for UTF-8, because that byte never occurs
     * inside a multi-byte sequence. Blank lines are skipped, each record must parse as a JSON
     * object, and a record longer than 1_048_576 bytes throws.
     */
    private fun readRestoreJsonLines(zip: ZipInputStream, destination: MutableList<String>) {
        val current = ByteArrayOutputStream()
        val buffer = ByteArray(8192)

        fun consume() {
            if (current.size() == 0) return
            // Unreachable through the loop below, which already throws as soon as the buffer
            // passes the same limit. It guards direct calls to consume.
            if (current.size() > 1_048_576) {
                throw IllegalArgumentException("Backup JSON record is too large")
            }
            val text = current.toString(StandardCharsets.UTF_8.name())
            JSONObject(text)
            destination.add(text)
            current.reset()
        }

        while (true) {
            val count = zip.read(buffer)
            // read returns -1 at the end of the current entry, which ends the loop.
            if (count <= 0) break
            for (index in 0 until count) {
                val value = buffer[index]
                if (value == '\n'.code.toByte()) {
                    consume()
                } else {
                    current.write(value.toInt())
                    if (current.size() > 1_048_576) {
                        throw IllegalArgumentException("Backup JSON record is too large")
                    }
                }
            }
        }
        // Flushes a final record that has no trailing newline.
        consume()
    }

    /**
     * The limit is tested before writing. With 260000 bytes held and 8192 more read, 268192
     * exceeds 262144 and the call throws.
     */
    private fun readRestoreText(zip: ZipInputStream, maximumBytes: Int): String {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val count = zip.read(buffer)
            if (count <= 0) break
            if (output.size() + count > maximumBytes) {
                throw IllegalArgumentException("Backup metadata entry is too large")
            }
            output.write(buffer, 0, count)
        }
        return output.toString(StandardCharsets.UTF_8.name())
    }

    /**
     * total is a Long, so summing chunk sizes cannot overflow before the comparison.
     */
    private fun drainRestoreEntry(zip: ZipInputStream, maximumBytes: Int) {
        val buffer = ByteArray(8192)
        var total = 0L
        while (true) {
            val count = zip.read(buffer)
            if (count <= 0) return
            total += count
            if (total > maximumBytes) {
                throw IllegalArgumentException("Backup metadata entry is too large")
            }
        }
    }

    /**
     * Returns the hex hash and the record count. The hash covers each non-empty line plus '\n',
     * except that a final unterminated line is hashed without one. For example, "a\nb" hashes as
     * its own bytes, but "a\n\nb\n" hashes as "a\nb\n".
     */
    private fun verifyJsonLines(zip: ZipInputStream): Pair<String, Long> {
        val digest = MessageDigest.getInstance("SHA-256")
        var records = 0L
        val current = ByteArrayOutputStream()
        val buffer = ByteArray(8192)

        fun consume() {
            if (current.size() == 0) return
            // Parsed only to validate the row; the decoded object is discarded.
            JSONObject(String(current.toByteArray(), StandardCharsets.UTF_8))
            // The bytes are hashed as read, not re-encoded, so the hash is unaffected by how the
            // JSON would be re-serialised.
            digest.update(current.toByteArray())
            digest.update('\n'.code.toByte())
            records += 1
            current.reset()
        }

        while (true) {
            val count = zip.read(buffer)
            if (count <= 0) break
            for (index in 0 until count) {
                val value = buffer[index]
                if (value == '\n'.code.toByte()) {
                    consume()
                } else {
                    current.write(value.toInt())
                    if (current.size() > 1_048_576) {
                        throw IllegalArgumentException("Backup JSON record is too large")
                    }
                }
            }
        }
        // Hashed without a newline, so an entry lacking its final '\n' still hashes to its own
        // bytes.
        if (current.size() > 0) {
            JSONObject(String(current.toByteArray(), StandardCharsets.UTF_8))
            digest.update(current.toByteArray())
            records += 1
        }
        return digest.digest().hex() to records
    }

    /**
     * Shared by verify for the three small entries. The whole entry must fit in 1 MiB or the call
     * throws.
     */
    private fun readCurrentEntryText(zip: ZipInputStream): String {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val count = zip.read(buffer)
            if (count <= 0) break
            if (output.size() + count > 1_048_576) {
                throw IllegalArgumentException("Backup metadata entry is too large")
            }
            output.write(buffer, 0, count)
        }
        return output.toString(StandardCharsets.UTF_8.name())
    }

    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).hex()

    /**
     * Blank lines are ignored. Each line is split at its first run of whitespace, the hash is
     * lowercased, and a leading '*' is dropped from the name. For example, "ABC…  *trips.jsonl"
     * yields trips.jsonl mapped to "abc…". A repeated name throws.
     */
    private fun parseChecksums(text: String): Map<String, String> {
        val values = mutableMapOf<String, String>()
        text.lineSequence().filter(String::isNotBlank).forEach { line ->
            // Accepts both "hash  file" and "hash *file" lines.
            val parts = line.trim().split(Regex("\\s+"), 2)
            require(parts.size == 2) { "Malformed backup checksum" }
            val digest = parts[0].lowercase(Locale.ROOT)
            val name = parts[1].trim().removePrefix("*")
            // Exactly 64 hex characters, which is the length of a SHA-256 digest as produced by
            // hex().
            require(digest.matches(Regex("[0-9a-f]{64}"))) { "Malformed SHA-256 checksum" }
            require(values.put(name, digest) == null) { "Duplicate backup checksum" }
        }
        return values
    }

    /**
     * device_id is read directly from the "trip_logger_prefs" file with an empty default instead
     * of through AppPrefs. The two false flags are what restore insists on.
     */
    private fun buildPortablePreferences(context: Context): JSONObject = JSONObject()
        .put("automatic_tracking", AppPrefs.isAutomaticTrackingEnabled(context))
        .put("gps_sample_seconds", AppPrefs.getGpsSampleSeconds(context))
        .put("auto_start_speed_kmh", AppPrefs.getAutoStartSpeedKmh(context))
        .put("fun_mode", AppPrefs.isFunModeEnabled(context))
        .put("speed_unit", AppPrefs.getSpeedUnit(context))
        .put("trip_type", AppPrefs.getTripType(context))
        .put("ui_theme", AppPrefs.getUiTheme(context))
        .put("traccar_enabled", AppPrefs.isTraccarEnabled(context))
        .put("server_url", AppPrefs.getServerUrl(context))
        .put("device_id", context.getSharedPreferences("trip_logger_prefs", Context.MODE_PRIVATE).getString("device_id", "").orEmpty())
        .put("traccar_upload_policy", AppPrefs.getTraccarUploadPolicy(context))
        .put("traccar_heartbeat_minutes", AppPrefs.getTraccarHeartbeatMinutes(context))
        .put("api_url", AppPrefs.getApiUrl(context))
        .put("api_username", AppPrefs.getApiUsername(context))
        .put("api_device_id", AppPrefs.getApiDeviceId(context))
        .put("api_password_included", false)
        .put("licence_included", false)

    /**
     * The writer is flushed but not closed, because closing it would close the shared zip stream
     * before the later entries are written.
     */
    private fun writeTextEntry(zip: ZipOutputStream, name: String, text: String) {
        zip.putNextEntry(ZipEntry(name))
        val writer = OutputStreamWriter(zip, StandardCharsets.UTF_8)
        writer.write(text)
        writer.flush()
        zip.closeEntry()
    }

    private fun getVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown"

    /**
     * longVersionCode exists from API 28. Older devices fall back to the deprecated int field.
     */
    private fun getVersionCode(context: Context): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, with -1 formatted as "ff", so a 32-byte SHA-256
     * digest gives the 64 characters that parseChecksums expects.
     */
    private fun ByteArray.hex(): String = joinToString("") { byte -> "%02x".format(byte) }
}
