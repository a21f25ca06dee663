/*
 * Appends single-line, redacted diagnostic entries to a size-capped log in the app's private files
 * directory, and reads all log files back as one report. Every write and read holds one lock, so
 * rotation, appending and reading never interleave within this process. Before each append, the
 * current file rotates if the entry would push it past the cap, and at most two older files are
 * kept. Each text field passes through sanitizeForDiagnostics first.
 */
package dev.eltator.huaweitriplogger

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object DiagnosticLog {
    private const val DIRECTORY = "diagnostics"
    private const val CURRENT = "triplogger-diagnostic.log"
    /**
     * 256 × 1024 = 262,144 bytes per file.
     */
    private const val MAX_BYTES = 256 * 1024L
    private const val ROTATED_FILES = 2
    private val lock = Any()
    /**
     * Matches six colon-separated hex pairs such as AA:BB:CC:DD:EE:FF, ignoring case.
     */
    private val bluetoothMac = Regex("""(?i)\b(?:[0-9a-f]{2}:){5}[0-9a-f]{2}\b""")
    /**
     * Matches a lat, latitude, lon, longitude or lng key, then = or :, then a number with up to
     * three integer digits. Only the number is masked, so "lat: 51.5" becomes
     * "lat=[REDACTED-COORDINATE]".
     */
    private val coordinatePair =
        Regex("""(?i)\b(lat(?:itude)?|lon(?:gitude)?|lng)\s*[=:]\s*[-+]?\d{1,3}(?:\.\d+)?""")
    /**
     * The value runs up to whitespace, a comma or a semicolon, so "token=abc;x" becomes
     * "token=[REDACTED];x".
     */
    private val sensitiveAssignment = Regex(
        """(?i)\b(password|passwd|token|secret|claim(?:_?code)?|licen[cs]e(?:_?code)?|device[_ -]?id|device[_ -]?public[_ -]?key)\s*[=:]\s*[^\s,;]+"""
    )
    /**
     * Keeps the scheme, host and path, and masks everything after the first ? up to whitespace.
     */
    private val urlQuery = Regex("""(?i)(https?://[^\s?#]+)\?[^\s]+""")

    fun info(context: Context, category: String, message: String) = write(
        context = context,
        level = "INFO",
        category = category,
        message = message
    )

    fun warning(context: Context, category: String, message: String) = write(
        context = context,
        level = "WARN",
        category = category,
        message = message
    )

    fun error(
        context: Context,
        category: String,
        message: String,
        throwable: Throwable? = null
    ) {
        // Keeps only the exception's class name and message, with no stack trace.
        val throwableSummary = throwable?.let {
            "; ${it.javaClass.simpleName}: ${it.message ?: "no message"}"
        }.orEmpty()
        write(context, "ERROR", category, "$message$throwableSummary")
    }

    /**
     * Joins existing files oldest first (.2, then .1, then current), each under a header line. A
     * newline is added wherever text does not end in one, so every header starts on its own line.
     * Returns an empty string when no file exists.
     */
    fun readCompleteReportLog(context: Context): String = synchronized(lock) {
        val directory = directory(context)
        val files = buildList {
            for (index in ROTATED_FILES downTo 1) {
                add(File(directory, "$CURRENT.$index"))
            }
            add(File(directory, CURRENT))
        }.filter(File::isFile)
        buildString {
            files.forEach { file ->
                append("===== ")
                append(file.name)
                append(" =====\n")
                append(file.readText())
                if (!endsWith('\n')) append('\n')
            }
        }
    }

    private fun write(
        context: Context,
        level: String,
        category: String,
        message: String
    ) {
        // Any exception from creating the directory, rotating or appending is swallowed, so
        // logging never fails the caller.
        try {
            synchronized(lock) {
                val directory = directory(context)
                val file = File(directory, CURRENT)
                val safeMessage = sanitize(message)
                // The incoming size is estimated as the message's character count plus 128, which
                // covers the timestamp, level, category and separators.
                rotateIfNeeded(file, safeMessage.length + 128L)
                file.appendText(
                    "${timestamp()} ${sanitize(level)} ${sanitize(category)} ${safeMessage}\n"
                )
            }
        } catch (_: Exception) {
            // Logging failures are ignored.
        }
    }

    private fun directory(context: Context): File =
        File(context.applicationContext.filesDir, DIRECTORY).apply {
            if (!exists()) mkdirs()
        }

    /**
     * A current file of 262,000 bytes plus an estimate of 300 exceeds 262,144, so rotation runs.
     * The .2 file is deleted, .1 becomes .2, and the current file becomes .1, so the next append
     * starts a fresh file.
     */
    private fun rotateIfNeeded(current: File, incomingBytes: Long) {
        if (!current.exists() || current.length() + incomingBytes <= MAX_BYTES) return
        File(current.parentFile, "$CURRENT.$ROTATED_FILES").delete()
        for (index in ROTATED_FILES - 1 downTo 1) {
            val source = File(current.parentFile, "$CURRENT.$index")
            if (source.exists()) {
                source.renameTo(File(current.parentFile, "$CURRENT.${index + 1}"))
            }
        }
        current.renameTo(File(current.parentFile, "$CURRENT.1"))
    }

    /**
     * A new formatter per call avoids sharing SimpleDateFormat's mutable state; it prints UTC with
     * a literal Z.
     */
    private fun timestamp(): String = SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        Locale.US
    ).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date())

    private fun sanitize(value: String): String =
        sanitizeForDiagnostics(value)

    /**
     * Carriage returns, newlines, tabs and other characters below 0x20 become spaces first, so
     * each entry stays on one line. The redactions run next, and the 2000-character cut comes
     * last, so matching sees the full text.
     */
    internal fun sanitizeForDiagnostics(value: String): String =
        value.replace('\r', ' ')
            .replace('\n', ' ')
            .replace('\t', ' ')
            .map { if (it.code < 0x20) ' ' else it }
            .joinToString("")
            .replace(bluetoothMac, "[REDACTED-BT-MAC]")
            .replace(coordinatePair) { "${it.groupValues[1]}=[REDACTED-COORDINATE]" }
            .replace(sensitiveAssignment) { "${it.groupValues[1]}=[REDACTED]" }
            .replace(urlQuery, "$1?[REDACTED-QUERY]")
            .take(2000)
}
