/*
 * Hosts the Compose app and holds the state its screens share. gpsState is rebuilt from
 * TrackingService broadcasts, which a receiver registered in onCreate and unregistered in
 * onDestroy delivers. The trip type, theme and setup states are seeded from AppPrefs in onCreate,
 * and settingsVersion lets a restore force the Settings sections to reread the store. All lateinit
 * states must be set in onCreate before setContent, because the screens read them.
 */
package dev.eltator.huaweitriplogger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {
    /**
     * As snapshot state, each replacement recomposes the screens. Only this class replaces it.
     */
    var gpsState by mutableStateOf(GpsUiState())
        private set
    /**
     * Reading this before onCreate sets it throws, because it is lateinit.
     */
    internal lateinit var nextTripType: MutableState<String>
    internal lateinit var uiTheme: MutableState<String>
    internal lateinit var setupCompleted: MutableState<Boolean>
    /** Bumped when the stored settings change beneath the screens, as a restore does. */
    internal val settingsVersion = mutableIntStateOf(0)

    private val serviceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // A GPS update replaces the whole state. Missing text extras become "-", and
                // missing numbers become 0, which Home shows as no active trip.
                TrackingService.ACTION_GPS_UPDATE -> gpsState = GpsUiState(
                    serviceRunning = intent.getBooleanExtra("serviceRunning", false),
                    lat = intent.getStringExtra("lat") ?: "-",
                    lon = intent.getStringExtra("lon") ?: "-",
                    speedKmh = intent.getStringExtra("speedKmh") ?: "-",
                    accuracy = intent.getStringExtra("accuracy") ?: "-",
                    lastFix = intent.getStringExtra("lastFix") ?: "-",
                    tripId = intent.getLongExtra("tripId", 0L),
                    tripType = intent.getStringExtra("tripType") ?: "-",
                    nextTripType = intent.getStringExtra("nextTripType") ?: "-",
                    queueCount = intent.getIntExtra("queueCount", 0)
                )
                // A classification update changes only the next trip type and leaves the GPS
                // fields as they were.
                TrackingService.ACTION_CLASSIFICATION_UPDATE ->
                    gpsState = gpsState.copy(nextTripType = intent.getStringExtra("nextTripType") ?: "-")
                // Missing extras keep the current trip id and type, unlike the GPS update, which
                // resets them.
                TrackingService.ACTION_ACTIVE_TRIP_TYPE_UPDATE -> gpsState = gpsState.copy(
                    tripId = intent.getLongExtra("tripId", gpsState.tripId),
                    tripType = intent.getStringExtra("tripType") ?: gpsState.tripType
                )
            }
            // This runs after every broadcast that gets through the filter, whichever of the three
            // actions it carries.
            syncNextTripType(this@MainActivity, nextTripType)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before anything is stored: AppPrefs takes a store with other keys for an old install.
        setupCompleted = mutableStateOf(AppPrefs.isSetupCompleted(this))
        // Opening the app from the launcher is the user's way back after an explicit exit.
        if (TrackingLifecyclePolicy.isDeliberateLauncherLaunch(
                intent?.action,
                intent?.hasCategory(Intent.CATEGORY_LAUNCHER) == true
            )
        ) {
            // Cleared before the preference reads below, so the rest of onCreate sees that the app
            // is no longer exited.
            AppPrefs.setExplicitlyExited(this, false)
        }
        nextTripType = mutableStateOf(AppPrefs.getNextTripType(this))
        uiTheme = mutableStateOf(AppPrefs.getUiTheme(this))
        val filter = IntentFilter().apply {
            addAction(TrackingService.ACTION_GPS_UPDATE)
            addAction(TrackingService.ACTION_CLASSIFICATION_UPDATE)
            addAction(TrackingService.ACTION_ACTIVE_TRIP_TYPE_UPDATE)
        }
        // The receiver is not exported, so it takes broadcasts only from this app's own package.
        ContextCompat.registerReceiver(this, serviceReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // The content is set last, after every lateinit state exists.
        setContent { TripLoggerApp(this) }
    }

    /** Shows the stored settings again: the theme, the Settings sections and the next trip type. */
    internal fun reloadSettings() {
        uiTheme.value = AppPrefs.getUiTheme(this)
        // Each increment changes the key in SettingsTab, so the keyed sections are recreated and
        // read the store again.
        settingsVersion.intValue++
        refreshNextTripType()
    }

    /** Takes the stored next trip type after a change that no broadcast of the service reports. */
    internal fun refreshNextTripType() {
        gpsState = gpsState.copy(nextTripType = AppPrefs.getNextTripType(this))
        syncNextTripType(this, nextTripType)
    }

    override fun onDestroy() {
        // The receiver is unregistered before super.onDestroy(), balancing the registration in
        // onCreate.
        unregisterReceiver(serviceReceiver)
        super.onDestroy()
    }
}
