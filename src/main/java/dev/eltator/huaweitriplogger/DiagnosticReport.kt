/*
 * Assembles a plain-text diagnostic report from the app version, device build fields, tracking
 * preferences, journey detection state and the recorded diagnostic event log, each under its own
 * heading. The user's description and the device strings are cleaned before they are inserted. The
 * "Generated" line is stamped in UTC.
 */
package dev.eltator.huaweitriplogger

import android.content.Context
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DiagnosticReport {
    fun build(context: Context, problemDescription: String): String {
        val appContext = context.applicationContext
        val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        val versionName = packageInfo.versionName ?: "unknown"
        // longVersionCode exists only from API 28 (P), so older devices read the deprecated int
        // versionCode instead; both branches give a decimal string.
        val versionCode =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toString()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toString()
            }
        val tracking = AppPrefs.isTrackingEnabled(appContext)
        val automaticTracking = AppPrefs.isAutomaticTrackingEnabled(appContext)
        val gpsSampleSeconds = AppPrefs.getGpsSampleSeconds(appContext)
        val journeyState = JourneyDetectionState.get(appContext)
        // The description is cleaned before the blank check below, so input made only of
        // whitespace or NUL characters counts as no description.
        val description = sanitizeDescription(problemDescription)
        return buildString {
            appendLine("TRIPLOGGER ANONYMOUS DIAGNOSTIC REPORT")
            appendLine("Generated: ${timestamp()}")
            appendLine()
            appendLine("===== USER DESCRIPTION =====")
            if (description.isBlank()) {
                appendLine("(No description supplied)")
            } else {
                appendLine(description)
            }
            appendLine()
            appendLine("===== APP =====")
            appendLine("Package: ${appContext.packageName}")
            appendLine("Version: $versionName")
            appendLine("Version code: $versionCode")
            appendLine()
            appendLine("===== DEVICE =====")
            appendLine("Manufacturer: ${Build.MANUFACTURER.safe()}")
            appendLine("Model: ${Build.MODEL.safe()}")
            appendLine("Android: ${Build.VERSION.RELEASE.safe()}")
            appendLine("API level: ${Build.VERSION.SDK_INT}")
            appendLine()
            appendLine("===== TRACKING CONFIGURATION =====")
            appendLine("Tracking enabled: $tracking")
            appendLine("Automatic tracking enabled: $automaticTracking")
            appendLine("Journey detection state: $journeyState")
            appendLine("GPS sample interval: ${gpsSampleSeconds}s")
            appendLine()
            appendLine("===== TRIPLOGGER DIAGNOSTIC EVENTS =====")
            val logs = DiagnosticLog.readCompleteReportLog(appContext)
            if (logs.isBlank()) {
                appendLine("(No diagnostic events recorded)")
            } else {
                append(logs)
                // Makes the report end with a newline even when the stored log does not.
                if (!logs.endsWith("\n")) appendLine()
            }
        }
    }

    /**
     * Removes NUL characters, then keeps the first 4,000 characters, then trims, so a
     * 4,000-character input with padding at either end comes out shorter than 4,000.
     */
    private fun sanitizeDescription(value: String): String =
        value.replace("\u0000", "").take(4_000).trim()

    /**
     * CR and LF become spaces so that each build field stays on its own "Key: value" line. The
     * value is capped at 200 characters, and null becomes "unknown".
     */
    private fun String?.safe(): String =
        this?.replace('\r', ' ')?.replace('\n', ' ')?.take(200) ?: "unknown"

    private fun timestamp(): String {
        // A new formatter is built on each call, so no instance is shared between threads. The
        // literal 'Z' matches the output only because the time zone is set to UTC on the next
        // line.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date())
    }
}
