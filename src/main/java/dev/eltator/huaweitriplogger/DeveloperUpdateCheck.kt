/*
 * Checks a developer build manifest over HTTP and, when a newer versionCode is listed, optionally
 * takes a pre-update backup and then opens the APK link with ACTION_VIEW. Errors from the request,
 * JSON parsing or the backup all end in one toast, and the caller's checking flag is reset in
 * every case.
 */
package dev.eltator.huaweitriplogger

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// The system property points the check at another download site, such as a local one.
private val DOWNLOAD_SITE = System.getProperty("triplogger.downloads.url") ?: "https://downloads.example"

suspend fun checkForDeveloperUpdate(versionCode: Long, context: Context, developerUpdateChecking: MutableState<Boolean>) {
    try {
        val update = withContext(Dispatchers.IO) {
            val connection = URL("$DOWNLOAD_SITE/developer/latest.json").openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "GET"
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.useCaches = false
                // Any status outside 2xx, such as 304 or 404, is thrown here and shown as the
                // blocked message.
                if (connection.responseCode !in 200..299) throw Exception("Update check failed (HTTP ${connection.responseCode})")
                val text = connection.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(text)
                Triple(json.getString("version"), json.getLong("versionCode"), json.getString("apk"))
            } finally { connection.disconnect() }
        }
        val (latestVersion, latestCode, apkUrl) = update
        // Equal codes count as current: installed 42 against manifest 42 shows the toast, while a
        // manifest code of 43 starts the update.
        if (latestCode <= versionCode) {
            Toast.makeText(context, "Developer build is up to date.", Toast.LENGTH_SHORT).show()
        } else {
            if (AppPrefs.isAutoPreUpdateBackupEnabled(context)) {
                // The backup runs before the APK opens, so if it throws, the catch reports the
                // error and no download starts.
                val backup = BackupCoordinator.createPreUpdateBackup(context)
                Toast.makeText(context, "Pre-update backup verified: ${backup.tripCount} journeys, ${backup.pointCount} GPS points.", Toast.LENGTH_LONG).show()
            }
            // Relative APK paths are resolved against the download site
            val absoluteUrl = if (apkUrl.startsWith("http")) apkUrl else "$DOWNLOAD_SITE/${apkUrl.trimStart('/')}"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(absoluteUrl))
            context.startActivity(intent)
        }
    } catch (e: Exception) {
        Toast.makeText(context, "Update blocked: ${e.message ?: "unknown error"}", Toast.LENGTH_LONG).show()
    } finally {
        // The reset sits in finally so the flag clears on success, when already up to date, and on
        // failure alike.
        developerUpdateChecking.value = false
    }
}
