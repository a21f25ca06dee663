/*
 * Shows the live tracking state and lets the user start, stop or exit tracking and pick trip
 * types. Every command to TrackingService goes through sendTrackingAction as an intent action.
 * Start goes through a permission request and a beta expiry check before the start action is sent.
 * Exit sends its own action and finishes the activity, after an optional explanation dialog. The
 * numbers shown come from activity.gpsState, which MainActivity fills from the service's
 * broadcasts.
 */
package dev.eltator.huaweitriplogger

import android.Manifest
import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.text.DateFormat
import java.util.Date

/**
 * The list order is the order of the chips here and in the Settings choices.
 */
internal val TRIP_TYPES = listOf("Personal", "Business", "Commute")

/**
 * The trip type goes in the "tripType" extra only when one is given. Stop and Exit send no extra.
 */
internal fun sendTrackingAction(context: Context, action: String, tripType: String? = null) {
    val intent = Intent(context, TrackingService::class.java).setAction(action)
    tripType?.let { intent.putExtra("tripType", it) }
    // Only START brings the service into the foreground; the other actions reach a running one.
    if (action == TrackingService.ACTION_START) {
        ContextCompat.startForegroundService(context, intent)
    } else {
        context.startService(intent)
    }
}

@Composable
internal fun HomeTab(activity: MainActivity) {
    val gps = activity.gpsState
    var message by remember { mutableStateOf("") }
    var exitDialogVisible by remember { mutableStateOf(false) }
    val betaState = BetaPolicy.state()
    // New journeys are refused once BetaPolicy disallows them, and the message shows why.
    val startJourney = {
        if (BetaPolicy.canStartNewJourney()) {
            sendTrackingAction(activity, TrackingService.ACTION_START)
            message = "Tracking started."
        } else {
            message = "This beta build has expired: new journeys can no longer be started."
        }
    }
    // Notifications are asked for with location; without them tracking still runs, only unseen.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted[Manifest.permission.ACCESS_FINE_LOCATION] == true) startJourney()
        else message = "Location permission is needed to record journeys."
    }

    Text("Beta: $betaState, expires ${DateFormat.getDateInstance().format(Date.from(BetaPolicy.expiry()))}")
    Text(if (gps.serviceRunning) "Tracking service running" else "Tracking service stopped", style = MaterialTheme.typography.titleMedium)
    Text("Latitude: ${gps.lat}")
    Text("Longitude: ${gps.lon}")
    Text(speedText(activity, gps.speedKmh))
    Text("Accuracy: ${gps.accuracy} m")
    Text("Last fix: ${gps.lastFix}")
    // A tripId of 0, the receiver's default when the extra is missing, means no active trip.
    Text(if (gps.tripId > 0L) "Trip #${gps.tripId}: ${gps.tripType}" else "No active trip")
    Text("Points waiting for upload: ${gps.queueCount}")
    // A time of 0 or less is treated as never uploaded, and the bracketed time is left off.
    val uploadTime = AppPrefs.getLastUploadTime(activity)
    Text(
        "Last upload: ${AppPrefs.getLastUploadStatus(activity)} - ${AppPrefs.getLastUploadMessage(activity)}" +
            if (uploadTime > 0L) " (${DateFormat.getDateTimeInstance().format(Date(uploadTime))})" else ""
    )

    SettingSwitch("Automatic tracking", AppPrefs.isAutomaticTrackingEnabled(activity)) {
        AppPrefs.setAutomaticTracking(activity, it)
    }

    Text("Next trip type", style = MaterialTheme.typography.titleSmall)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The click writes the store and then reads it back, so the selected chip shows what was
        // actually stored.
        TRIP_TYPES.forEach { type ->
            FilterChip(
                selected = activity.nextTripType.value == type,
                onClick = {
                    AppPrefs.setNextTripType(activity, type)
                    activity.nextTripType.value = AppPrefs.getNextTripType(activity)
                },
                label = { Text(type) }
            )
        }
    }
    // These chips show only during a trip. The selection follows gps.tripType, which changes when
    // the service broadcasts the new type, not at the click.
    if (gps.tripId > 0L) {
        Text("This journey's type", style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TRIP_TYPES.forEach { type ->
                FilterChip(
                    selected = gps.tripType == type,
                    onClick = { sendTrackingAction(activity, TrackingService.ACTION_SET_ACTIVE_TRIP_TYPE, type) },
                    label = { Text("Journey: $type") }
                )
            }
        }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = {
            // Starts at once when both are granted already.
            permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS))
        }) { Text("Start") }
        // After stopping, the automatic tracking setting is rewritten with whatever
        // TrackingLifecyclePolicy derives from its current value.
        OutlinedButton(onClick = {
            sendTrackingAction(activity, TrackingService.ACTION_STOP)
            AppPrefs.setAutomaticTracking(
                activity,
                TrackingLifecyclePolicy.automaticPreferenceAfterStop(AppPrefs.isAutomaticTrackingEnabled(activity))
            )
            message = "Tracking stopped."
        }) { Text("Stop") }
        // With the explanation turned off in Settings, Exit acts at once, without the dialog.
        OutlinedButton(onClick = {
            if (AppPrefs.isShowExitExplanationEnabled(activity)) exitDialogVisible = true
            else exitApp(activity)
        }) { Text("Exit") }
    }
    if (message.isNotEmpty()) Text(message)

    if (exitDialogVisible) {
        AlertDialog(
            onDismissRequest = { exitDialogVisible = false },
            title = { Text("Exit TripLogger") },
            text = {
                Text(
                    "Exit ends any journey, stops tracking and keeps it off, even after a restart, " +
                        "until you open TripLogger again from the launcher."
                )
            },
            confirmButton = { TextButton(onClick = { exitDialogVisible = false; exitApp(activity) }) { Text("Exit now") } },
            dismissButton = { TextButton(onClick = { exitDialogVisible = false }) { Text("Cancel") } }
        )
    }
}

/**
 * The exit action is sent before finish(), so the service gets it even though the activity is
 * closing.
 */
private fun exitApp(activity: MainActivity) {
    sendTrackingAction(activity, TrackingService.ACTION_EXIT)
    activity.finish()
}

/**
 * The service reports km/h; Home shows the speed in the chosen unit and display style.
 */
@Composable
private fun speedText(context: Context, speedKmh: String) = buildAnnotatedString {
    // Any stored unit other than "mph" is shown as km/h.
    val mph = AppPrefs.getSpeedUnit(context) == "mph"
    val unit = if (mph) "mph" else "km/h"
    // A decimal comma is made a dot before parsing. Text that cannot be parsed, such as "-", is
    // shown unchanged. For example, "48,3" with mph parses to 48.3, and 48.3 / 1.609344 ≈ 30.01
    // formats as "30.0".
    val kmh = speedKmh.replace(',', '.').toDoubleOrNull()
    val value = when {
        kmh == null -> speedKmh
        // String.format uses the default locale, so the output may again use a decimal comma.
        mph -> String.format("%.1f", kmh / 1.609344)
        else -> String.format("%.1f", kmh)
    }
    append("Speed: ")
    // The classic style colours the value blue and the unit red as separate spans. The standard
    // style is plain text.
    if (AppPrefs.getSpeedDisplayStyle(context) == AppPrefs.SPEED_DISPLAY_CLASSIC_BLUE_RED) {
        withStyle(SpanStyle(color = Color(0xFF1E88E5))) { append(value) }
        append(" ")
        withStyle(SpanStyle(color = Color(0xFFE53935))) { append(unit) }
    } else {
        append("$value $unit")
    }
}
