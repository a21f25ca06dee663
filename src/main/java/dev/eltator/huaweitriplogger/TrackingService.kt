/*
 * Runs a foreground service that records GPS journeys into PointStore. Commands arrive as intents
 * in onStartCommand: starting tracking either opens a manual journey at once or, in automatic
 * mode, arms low-power motion detectors in a DORMANT state. A motion wake moves to CANDIDATE and
 * turns on GPS, and consecutive qualifying fixes then open a trip and move to TRACKING. Every fix
 * from the fused or native provider goes through handleLocation, which filters it, advances the
 * auto-start run, ends stale automatic trips, and stores throttled trip points or heartbeat
 * points. The flags, trip id and timestamps are shared by all the receivers, listeners and handler
 * callbacks, and shutdownTrackingRuntime tears all of them down before stopSelf.
 */
package dev.eltator.huaweitriplogger

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class TrackingService : Service() {
    /**
     * Type label of the open trip; every path in this service that closes a trip resets it to
     * "unclassified", and it goes out in each GPS and active-type broadcast.
     */
    private var currentTripType: String = "unclassified"
    /**
     * Seven of these actions are commands handled in onStartCommand (start, stop, exit, set type,
     * backup pause and resume, location recovery); the GPS, classification and active-trip-type
     * actions name broadcasts this service sends to its own package.
     */
    companion object {
        const val ACTION_START = "dev.eltator.huaweitriplogger.START"
        const val ACTION_STOP = "dev.eltator.huaweitriplogger.STOP"
        const val ACTION_EXIT = "dev.eltator.huaweitriplogger.EXIT"
        const val ACTION_SET_ACTIVE_TRIP_TYPE = "dev.eltator.huaweitriplogger.SET_ACTIVE_TRIP_TYPE"
        const val ACTION_PAUSE_FOR_BACKUP = "dev.eltator.huaweitriplogger.PAUSE_FOR_BACKUP"
        const val ACTION_RESUME_AFTER_BACKUP = "dev.eltator.huaweitriplogger.RESUME_AFTER_BACKUP"
        const val ACTION_GPS_UPDATE = "dev.eltator.huaweitriplogger.GPS_UPDATE"
        const val ACTION_CLASSIFICATION_UPDATE = "dev.eltator.huaweitriplogger.CLASSIFICATION_UPDATE"
        const val ACTION_ACTIVE_TRIP_TYPE_UPDATE = "dev.eltator.huaweitriplogger.ACTIVE_TRIP_TYPE_UPDATE"
        const val ACTION_RECOVER_LOCATION = "dev.eltator.huaweitriplogger.RECOVER_LOCATION"

        /**
         * startForeground and every updateNotification use the same notification id, so each new
         * status text replaces the previous one rather than adding another.
         */
        private const val CHANNEL_ID = "tracking_channel"
        private const val NOTIFICATION_ID = 1001
    }

    /**
     * Assigned in onCreate. The same callback object is passed to requestLocationUpdates and
     * removeLocationUpdates, so removal matches the registration.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback

    private lateinit var locationManager: LocationManager
    /**
     * Trip and point persistence. Every GPS broadcast also asks it for the pending queue count.
     */
    private lateinit var pointStore: PointStore

    /**
     * Guards registration of bluetoothVehicleReceiver so that it is neither registered nor
     * unregistered twice.
     */
    private var bluetoothReceiverRegistered = false
    // Registered while the service runs: since Android 8 no manifest receiver gets power events.
    private val powerEventReceiver = PowerEventReceiver()
    /**
     * Address of an enabled vehicle profile that is currently connected, stored in the profile's
     * own spelling. While it is non-null the automatic stop timeout becomes six hours.
     */
    private var connectedVehicleAddress: String? = null


    private lateinit var sensorManager: SensorManager
/**
 * The auto-start run: how many consecutive qualifying fixes there have been, when the run began
 * and when its latest fix arrived. resetAutoStartCandidate clears all three together.
 */
private var autoStartCandidateFixes = 0
private var autoStartCandidateSince = 0L
    private var autoStartCandidateLastFix = 0L
/**
 * Time of the last heartbeat point. Because it starts at 0, the first fix outside a trip sends a
 * heartbeat at once when heartbeats are on.
 */
private var lastHeartbeatTime = 0L
    /**
     * Used only by the timed batch policies in scheduleUploadByPolicy; 0 means no trigger yet, so
     * the first point uploads at once.
     */
    private var lastUploadTriggerTime = 0L
    /**
     * Last reliable moving fix during an active trip. The automatic stop compares now against this
     * value.
     */
    private var lastVehicleMotionTime = 0L
    private var lastConfirmedVehicleMotionTime = 0L
    /**
     * Set by the accelerometer listener and by dormant wakes. The fast watchdog restarts GPS only
     * if this falls within the last minute.
     */
    private var lastSignificantMotionTime = 0L
	    /**
	     * Throttles stored trip points to the configured sample interval. It is reset to 0 while
	     * no trip is open, so the first fix of the next trip is stored immediately.
	     */
	    private var lastRecordedLocationTime = 0L
    /**
     * Which provider is currently registered. Recovery reads it to try the other provider first,
     * and the fused failure listener checks it to ignore outdated failures.
     */
    private var locationProviderMode = LocationProviderMode.NONE
    /**
     * Time of the latest location callback. A value of 0 means no fix yet, and the watchdog never
     * treats that as stale.
     */
    private var lastLocationCallbackTime = 0L
    private var lastGpsRecoveryTime = 0L
    /**
     * Limits the GPS health log line to one every five minutes.
     */
    private var lastDiagnosticGpsSampleTime = 0L
	    /**
	     * True from a successful startTracking until shutdownTrackingRuntime. Every callback
	     * checks it first and drops events while it is false.
	     */
	    private var isTracking = false
    private var isTripActive = false
    /**
     * 0 means no trip is open; positive values are trip ids from PointStore.
     */
    private var currentTripId = 0L
    private var candidateStartedAt = 0L
    /**
     * Main-looper handler that carries both the candidate timeout and the fast watchdog, so
     * removeCallbacksAndMessages(null) clears both at once.
     */
    private val watchdogHandler = Handler(Looper.getMainLooper())
    /**
     * The watchdog ticks every 30 seconds against a 90-second stale threshold, so silent GPS is
     * noticed between about 90 and 120 seconds after the last callback.
     */
    private val fastWatchdogIntervalMs = 30_000L
    private val staleGpsThresholdMs = 90_000L
    private val recentMotionWindowMs = 60_000L
    /**
     * A restart needs strictly more than 120 seconds since the previous one, so with 30-second
     * ticks restarts can recur at most about every fifth tick, roughly 150 seconds apart.
     */
    private val recoveryCooldownMs = 2 * 60 * 1000L
    /**
     * Handles ACL connect and disconnect broadcasts only while tracking and only when both the
     * Bluetooth-vehicle and auto-classification features are available.
     */
    private val bluetoothVehicleReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (!isTracking) return

            if (!FeatureAccess.has(
                    this@TrackingService,
                    FeatureAccess.Feature.BLUETOOTH_VEHICLES
                ) ||
                !FeatureAccess.has(
                    this@TrackingService,
                    FeatureAccess.Feature.AUTO_TRIP_CLASSIFICATION
                )
            ) {
                return
            }

            // API 33 added the typed getParcelableExtra; older releases need the deprecated
            // untyped form. A missing device ends the handling.
            val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent?.getParcelableExtra(
                    BluetoothDevice.EXTRA_DEVICE,
                    BluetoothDevice::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                intent?.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            } ?: return

            // Reading the address can throw SecurityException without the connect permission; a
            // null result in that case ends the handling. The address is trimmed and upper-cased,
            // although later matches ignore case anyway.
            val address = try {
                device.address?.trim()?.uppercase()
            } catch (_: SecurityException) {
                null
            } ?: return

            when (intent?.action) {
                BluetoothDevice.ACTION_ACL_CONNECTED ->
                    handleBluetoothVehicleConnected(address)

                BluetoothDevice.ACTION_ACL_DISCONNECTED ->
                    handleBluetoothVehicleDisconnected(address)
            }
        }
    }
    /**
     * A CANDIDATE that does not open a trip within 90 seconds drops back to DORMANT.
     */
    private val candidateTimeoutMs = 90_000L
    /**
     * Rechecks the state when it fires, because a trip may have opened or tracking may have
     * stopped after the runnable was posted.
     */
    private val candidateTimeoutRunnable = Runnable {
        if (isTracking && !isTripActive &&
            JourneyDetectionState.get(this@TrackingService) == JourneyDetectionState.State.CANDIDATE
        ) {
            enterDormantState("Candidate timed out")
        }
    }
	
    /**
     * A journey auto-starts after at least 2 consecutive qualifying fixes spanning at least 5
     * seconds, each with accuracy of 50 m or better and speed no higher than 300 km/h.
     */
    private val requiredAutoStartFixes = 2
    private val minimumAutoStartDurationMs = 5_000L
    private val maximumAutoStartAccuracyM = 50f
    private val maximumPlausibleAutoStartSpeedKmh = 300f
	    /**
	     * Automatic stop timeouts: 5 minutes by default, 30 minutes while on power, and 6 hours
	     * while a vehicle is connected.
	     */
	    private val stopTripAfterMs = 5 * 60 * 1000L
	    private val chargingStopTripAfterMs = 30 * 60 * 1000L
	    private val connectedVehicleStopTripAfterMs = 6 * 60 * 60 * 1000L

    /**
     * Returns how long an active automatic journey may go without reliable motion. A connected
     * vehicle takes precedence over charging. For example, a phone on power with the car still
     * connected keeps the trip open for up to six hours; power alone gives 30 minutes, and neither
     * gives five.
     */
    private fun activeJourneyStopTimeoutMs(now: Long): Long {
        val journeyEvidence = JourneyEvidence.snapshot(this, now)

        return when {
	            connectedVehicleAddress != null ->
                connectedVehicleStopTripAfterMs

            journeyEvidence.powerConnected ->
                chargingStopTripAfterMs

            else ->
                stopTripAfterMs
        }
    }
	
	
	    /**
	     * 3 km/h is the lowest speed that counts as motion for keeping an active trip alive. It is
	     * separate from the user's auto-start speed threshold in handleLocation.
	     */
	    private val activeTripMotionSpeedKmh = 3f

    /**
     * Registered only by startMotionWatchdog, that is, during TRACKING; it is removed on going
     * dormant and on shutdown.
     */
    private val motionListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            if (!isTracking) return
            if (event.sensor.type != Sensor.TYPE_ACCELEROMETER) return

            val x = event.values[0]
            val y = event.values[1]
            val z = event.values[2]
            // Length of the acceleration vector in m/s², with gravity included.
            val gForce = Math.sqrt((x * x + y * y + z * z).toDouble())

            // Acceleration left over once gravity is taken away
            val movement = Math.abs(gForce - 9.81)

            // For example, a magnitude of 10.9 gives 1.09, which exceeds 0.8 and counts as
            // movement, while a phone lying still stays near 9.81. Only the time is kept.
            if (movement > 0.8) {
                val now = System.currentTimeMillis()
                lastSignificantMotionTime = now
                JourneyEvidence.recordMovement(
                    this@TrackingService,
                    now
                )
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    /**
     * Native GPS listener. Its fixes take the same handleLocation path as fused fixes, tagged
     * "gps".
     */
    private val gpsListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            handleLocation(location, "gps")
        }

        override fun onProviderEnabled(provider: String) {
            DiagnosticLog.info(
                this@TrackingService,
                "GPS",
                "Location provider enabled; provider=$provider"
            )
        }

        override fun onProviderDisabled(provider: String) {
            DiagnosticLog.warning(
                this@TrackingService,
                "GPS",
                "Location provider disabled; provider=$provider"
            )
            // Only the notification changes. The provider stays registered, and the fast watchdog
            // can switch providers if movement continues without fixes.
            updateNotification("GPS provider disabled")
        }

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    /**
     * Reschedules itself every 30 seconds while tracking. The early return once tracking has
     * stopped ends the chain.
     */
    private val fastWatchdogRunnable = object : Runnable {
        override fun run() {
            if (!isTracking) return

            val now = System.currentTimeMillis()

            // 0 means no fix has arrived since the reset, so the watchdog waits for a first fix
            // before it ever restarts a provider.
            val gpsCallbackDeadYet =
                lastLocationCallbackTime > 0L &&
                now - lastLocationCallbackTime > staleGpsThresholdMs

            val phoneMovedRecently =
                lastSignificantMotionTime > 0L &&
                now - lastSignificantMotionTime < recentMotionWindowMs

            val cooldownPassed =
                now - lastGpsRecoveryTime > recoveryCooldownMs

            // All three must hold. For example, with the last fix at t, motion at t+100 s and a
            // tick at t+120 s, providers restart; a phone lying still never triggers a restart,
            // however long GPS is silent.
            if (gpsCallbackDeadYet && phoneMovedRecently && cooldownPassed) {
                lastGpsRecoveryTime = now

                // The recovery time is written to the tracking_health preferences so it outlives
                // the process; the cooldown itself uses the in-memory field.
                getSharedPreferences("tracking_health", MODE_PRIVATE)
                    .edit()
                    .putLong("last_fast_watchdog_recovery", now)
                    .apply()

	                updateNotification(
                    "TRACKING WARNING\n" +
                    "Movement detected but GPS updates stopped.\n" +
                    "Restarting location providers..."
                )

	                switchLocationProviderForRecovery()
            }

            watchdogHandler.postDelayed(
                this,
                fastWatchdogIntervalMs
            )
        }
    }
    override fun onCreate() {
        super.onCreate()
        DiagnosticLog.info(this, "SERVICE", "TrackingService created")

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        locationManager =
            getSystemService(Context.LOCATION_SERVICE) as LocationManager

	        // One result can carry several batched fixes, and each goes through handleLocation in
	        // order.
	        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                for (location in result.locations) {
                    handleLocation(location, "fused")
                }
            }
        }

	        pointStore = PointStore(this)
	        // Runs on its own thread, so it overlaps with the rest of onCreate and with later
	        // calls, and any exception it throws is dropped.
	        thread {
	            try { pointStore.backfillTripSummaries() } catch (_: Exception) {}
	        }
	        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager

        // Both detectors are created once per service instance, and both wake callbacks go through
        // handleDormantMotionWake with a source label for the logs.
        dormantMotionDetector = DormantMotionDetector(this) {
            handleDormantMotionWake("Significant Motion")
        }

        dormantMotionFallbackDetector = DormantMotionFallbackDetector(this) {
            handleDormantMotionWake("Motion Detect fallback")
        }

        createNotificationChannel()
        ContextCompat.registerReceiver(
            this,
            powerEventReceiver,
            IntentFilter().apply {
                addAction(Intent.ACTION_POWER_CONNECTED)
                addAction(Intent.ACTION_POWER_DISCONNECTED)
            },
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Power events report changes only, so the state at creation comes from the sticky battery
        // broadcast. Otherwise a phone plugged in before the service starts keeps the stored value.
        registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))?.let { battery ->
            val plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
            // A synthetic connected or disconnected intent passes the current plug state through
            // the receiver's own handling.
            powerEventReceiver.onReceive(this, Intent(if (plugged) Intent.ACTION_POWER_CONNECTED else Intent.ACTION_POWER_DISCONNECTED))
        }
    }
	
    /**
     * Every path returns START_STICKY. If the system kills the service it may restart it with a
     * null intent, and the null branch then decides from the stored flags.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.e("TripLoggerDebug", "onStartCommand action=${intent?.action} startId=${startId}")
        when (intent?.action) {
            ACTION_EXIT -> {
                exitTripLogger()
            }

            ACTION_START -> {
	                // Starting is refused while the user has exited the app or a backup is
	                // running, and the service stops itself instead.
	                if (AppPrefs.isExplicitlyExited(this) || AppPrefs.isBackupInProgress(this)) {
                    stopSelf()
                } else {
                    startTracking()
                }
            }
            ACTION_STOP -> {
                stopTracking()
            }
            ACTION_PAUSE_FOR_BACKUP -> {
                pauseForBackup()
            }
            ACTION_RESUME_AFTER_BACKUP -> {
                resumeAfterBackup()
            }
            // Recovery is honoured only for an open trip outside a backup; dormant or candidate
            // states are left alone.
            ACTION_RECOVER_LOCATION -> {
	                if (
                    isTracking &&
                    isTripActive &&
                    currentTripId > 0L &&
                    !AppPrefs.isBackupInProgress(this)
                ) {
	                    switchLocationProviderForRecovery()
                }
            }
            ACTION_SET_ACTIVE_TRIP_TYPE -> {
                val requestedType = intent?.getStringExtra("tripType")

                // A missing tripType extra is ignored.
                requestedType?.let { setActiveTripType(it) }
            }
            null -> {
                // A sticky restart resumes tracking only if it was enabled, not exited and not
                // paused for a backup. In every other case it stops itself.
                if (
                    AppPrefs.isTrackingEnabled(this) &&
                    !AppPrefs.isExplicitlyExited(this) &&
                    !AppPrefs.isBackupInProgress(this)
                ) {
	                    startTracking()
                } else {
                    stopSelf()
                }
            }
        }

        return START_STICKY
    }

/**
 * The type changes only on an open trip and only for the three known types, matched
 * case-insensitively. For example, " personal " becomes "Personal", while "other" returns with
 * nothing changed. Memory and the broadcast are updated only if the store reports a successful
 * update.
 */
private fun setActiveTripType(requestedType: String) {
    if (!isTripActive || currentTripId <= 0L) return

    val cleanType = when (requestedType.trim().lowercase()) {
        "business" -> "Business"
        "personal" -> "Personal"
        "commute" -> "Commute"
        else -> return
    }

    val updated = pointStore.updateTripType(currentTripId, cleanType)
    if (!updated) return

    currentTripType = cleanType

    broadcastActiveTripTypeUpdate()
}

    /**
     * Assigned in onCreate; armed while DORMANT and cancelled on wake, on the debug override and
     * on shutdown.
     */
    private var dormantMotionDetector: DormantMotionDetector? = null

    private var dormantMotionFallbackDetector: DormantMotionFallbackDetector? = null

    /**
     * Movement is recorded with JourneyEvidence even if the wake is then ignored. A CANDIDATE
     * starts only while tracking in automatic mode, with no trip open and the state still DORMANT.
     */
    private fun handleDormantMotionWake(source: String) {
        val now = System.currentTimeMillis()

        JourneyEvidence.recordMovement(
            this,
            now
        )

        val automaticStartMode =
            AppPrefs.isAutomaticTrackingEnabled(this) &&
                FeatureAccess.has(
                    this,
                    FeatureAccess.Feature.AUTOMATIC_TRACKING
                )

        if (!isTracking ||
            isTripActive ||
            !automaticStartMode ||
            JourneyDetectionState.get(this) != JourneyDetectionState.State.DORMANT
        ) {
            return
        }

        lastSignificantMotionTime = now

        // Both detectors are cancelled so the other one cannot deliver a second wake.
        // enterDormantState arms them again later.
        dormantMotionDetector?.cancel()
        dormantMotionFallbackDetector?.cancel()

        enterCandidateState(source)
    }
	

    /**
     * ACL broadcasts only report changes, so a vehicle that was already connected when the
     * receiver was registered is found by querying the A2DP and HEADSET profile proxies. Each
     * profile can report a match separately.
     */
    private fun checkAlreadyConnectedBluetoothVehicles() {
        if (
            !FeatureAccess.has(
                this,
                FeatureAccess.Feature.BLUETOOTH_VEHICLES
            ) ||
            !FeatureAccess.has(
                this,
                FeatureAccess.Feature.AUTO_TRIP_CLASSIFICATION
            )
        ) return

        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return

        val profiles = AppPrefs.getBluetoothVehicleProfiles(this)
            .filter { it.enabled }

        if (profiles.isEmpty()) return

        val listener = object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(
                profileNumber: Int,
                proxy: BluetoothProfile
            ) {
                try {
                    // The first connected device whose address matches any enabled profile is
                    // taken, ignoring case.
                    val matchingDevice = proxy.connectedDevices.firstOrNull { device ->
                        profiles.any {
                            it.bluetoothAddress.equals(
                                device.address,
                                ignoreCase = true
                            )
                        }
                    }

                    if (matchingDevice != null) {
                        handleBluetoothVehicleConnected(matchingDevice.address)
                    }
                } catch (_: SecurityException) {
                } finally {
                    // The proxy is closed in finally, so it is released even when reading the
                    // connected devices throws SecurityException.
                    adapter.closeProfileProxy(profileNumber, proxy)
                }
            }

            override fun onServiceDisconnected(profile: Int) {}
        }

        // Failures to obtain either proxy are dropped; detection then relies on later ACL
        // broadcasts only.
        try {
            adapter.getProfileProxy(
                this,
                listener,
                BluetoothProfile.A2DP
            )

            adapter.getProfileProxy(
                this,
                listener,
                BluetoothProfile.HEADSET
            )
        } catch (_: Exception) {
        }
    }
    /**
     * Registers only if the feature is available and, on API 31 and later, BLUETOOTH_CONNECT is
     * granted. The flag is set only after registerReceiver succeeds, so a failure leaves it false
     * and a later call can try again.
     */
    private fun startBluetoothVehicleDetection() {
        if (bluetoothReceiverRegistered) return

        if (
            !FeatureAccess.has(
                this,
                FeatureAccess.Feature.BLUETOOTH_VEHICLES
            )
        ) {
            return
        }

        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(
                    bluetoothVehicleReceiver,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                @Suppress("DEPRECATION")
                registerReceiver(
                    bluetoothVehicleReceiver,
                    filter
                )
            }

            bluetoothReceiverRegistered = true

            checkAlreadyConnectedBluetoothVehicles()
        } catch (_: Exception) {
            bluetoothReceiverRegistered = false
        }
    }

    /**
     * The flag and the connected address are cleared in finally, even if unregisterReceiver
     * throws.
     */
    private fun stopBluetoothVehicleDetection() {
        if (!bluetoothReceiverRegistered) return

        try {
            unregisterReceiver(bluetoothVehicleReceiver)
        } catch (_: Exception) {
        } finally {
            bluetoothReceiverRegistered = false
            connectedVehicleAddress = null
        }
    }

    /**
     * Unknown or disabled devices are ignored. A match is recorded as evidence and lengthens the
     * stop timeout even during a trip, but the next trip type changes only when no trip is open.
     * The broadcast and notification follow only if the stored type actually changed.
     */
    private fun handleBluetoothVehicleConnected(address: String) {
        val profile = AppPrefs.getBluetoothVehicleProfiles(this)
            .firstOrNull {
                it.enabled &&
                it.bluetoothAddress.equals(address, ignoreCase = true)
            } ?: return

        connectedVehicleAddress = profile.bluetoothAddress

        JourneyEvidence.recordVehicleBluetooth(
            this,
            System.currentTimeMillis()
        )

        if (isTripActive || currentTripId > 0L) {
            return
        }

        val changed = AppPrefs.setNextTripTypeFromBluetooth(
            this,
            profile.tripType
        )

        if (changed) {
            broadcastClassificationUpdate()

            updateNotification(
                "Vehicle connected: ${profile.vehicleName}\n" +
                "Next journey: ${profile.tripType}"
            )
        }
    }

    /**
     * During a trip only the matching connected address is cleared, and the trip's type is left
     * alone. Outside a trip a different address is ignored; a matching one resets the next trip
     * type only if Bluetooth set it, so a type set from another source is kept.
     */
    private fun handleBluetoothVehicleDisconnected(address: String) {
        if (isTripActive || currentTripId > 0L) {
            if (
                connectedVehicleAddress
                    ?.equals(address, ignoreCase = true)
                    ?: false
            ) {
                connectedVehicleAddress = null
            }

            return
        }

        if (
            connectedVehicleAddress
                ?.equals(address, ignoreCase = true)
                != true
        ) {
            return
        }

        if (AppPrefs.getNextTripTypeSource(this) == AppPrefs.NEXT_TRIP_SOURCE_BLUETOOTH) {
            AppPrefs.resetNextTripType(this)

            broadcastClassificationUpdate()
        }

        connectedVehicleAddress = null
    }

private fun resetAutoStartCandidate() {
        autoStartCandidateFixes = 0
        autoStartCandidateSince = 0L
        autoStartCandidateLastFix = 0L
    }

    /**
     * Stops GPS, the accelerometer, the fast watchdog and the periodic watchdog work, then arms
     * the low-power motion detectors. It does nothing when not tracking.
     */
    private fun enterDormantState(reason: String) {
        if (!isTracking) return

        candidateStartedAt = 0L
        watchdogHandler.removeCallbacks(candidateTimeoutRunnable)
        resetAutoStartCandidate()
        stopLocationProviders()
        try {
            sensorManager.unregisterListener(motionListener)
        } catch (_: Exception) {
        }
        watchdogHandler.removeCallbacks(fastWatchdogRunnable)
        WorkManager.getInstance(this).cancelUniqueWork(TrackingWatchdog.WORK_NAME)
        JourneyDetectionState.set(
            this,
            JourneyDetectionState.State.DORMANT
        )
        dormantMotionFallbackDetector?.cancel()

        val debugBuild =
            (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

        // Only in debuggable builds, a preference skips the Significant Motion detector so that
        // only the fallback detector is armed.
        val forceDetectMotion =
            debugBuild &&
                getSharedPreferences(
                    "tracking_detection",
                    MODE_PRIVATE
                ).getBoolean(
                    "debug_force_motion_detect_fallback",
                    false
                )

        if (forceDetectMotion) {
            dormantMotionDetector?.cancel()
        }

        val significantMotionArmed =
            if (!forceDetectMotion)
                dormantMotionDetector?.arm() == true
            else
                false

        val fallbackArmed = dormantMotionFallbackDetector
            ?.arm() == true

        // The notification says the sensor is unavailable only when neither detector could be
        // armed.
        val armed =
            significantMotionArmed ||
                fallbackArmed

        // Placeholder values with the "dormant" label tell listeners that the service is running
        // without a fix.
        broadcastGpsUpdate(true, "-", "-", "-", "-", "dormant")
        updateNotification(
            if (armed) {
                "Tracking armed. Waiting for vehicle movement..."
            } else {
                "Tracking armed. Motion sensor unavailable."
            }
        )
        Log.d(
            "TripLoggerMotion",
            "Entered DORMANT: $reason; " +
                "significantMotionArmed=$significantMotionArmed; " +
                "fallbackMotionArmed=$fallbackArmed"
        )
    }

    /**
     * Ignored while not tracking, while a trip is open, or when already CANDIDATE, so repeated
     * wakes do not restart the 90-second window. It starts GPS and posts the timeout; whether the
     * fixes qualify is decided in handleLocation.
     */
    private fun enterCandidateState(reason: String) {
        if (!isTracking || isTripActive) return
        if (JourneyDetectionState.get(this) == JourneyDetectionState.State.CANDIDATE) return

        candidateStartedAt = System.currentTimeMillis()
        resetAutoStartCandidate()

        JourneyDetectionState.set(
            this,
            JourneyDetectionState.State.CANDIDATE
        )

        startPreferredLocationProvider()

        watchdogHandler.removeCallbacks(candidateTimeoutRunnable)
        watchdogHandler.postDelayed(
            candidateTimeoutRunnable,
            candidateTimeoutMs
        )

        updateNotification("Movement detected. Checking for vehicle journey...")
        Log.d("TripLoggerMotion", "Entered CANDIDATE: $reason")
        DiagnosticLog.info(this, "STATE", "DORMANT -> CANDIDATE; reason=$reason")
    }

    /**
     * Called after handleLocation has opened or adopted a trip. It keeps the GPS registration from
     * the candidate phase and adds the accelerometer, the fast watchdog and the 15-minute
     * TrackingWatchdog work; KEEP leaves an already scheduled watchdog unchanged.
     */
    private fun enterActiveTrackingState(reason: String) {
        candidateStartedAt = 0L
        watchdogHandler.removeCallbacks(candidateTimeoutRunnable)


        JourneyDetectionState.set(
            this,
            JourneyDetectionState.State.TRACKING
        )

        startMotionWatchdog()

        val watchdogWork =
            PeriodicWorkRequestBuilder<TrackingWatchdog>(
                15,
                TimeUnit.MINUTES
            ).build()

        WorkManager.getInstance(this)
            .enqueueUniquePeriodicWork(
                TrackingWatchdog.WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                watchdogWork
            )

        Log.d("TripLoggerMotion", "Entered TRACKING: $reason")
        DiagnosticLog.info(this, "STATE", "CANDIDATE -> TRACKING; reason=$reason; tripId=$currentTripId; type=$currentTripType")
    }

    /**
     * Reached from ACTION_START, a null sticky restart and resumeAfterBackup. A duplicate start
     * returns before any state changes. With automatic mode off, a trip is opened or adopted at
     * once; with automatic mode on and no trip open, the service goes DORMANT.
     */
    private fun startTracking() {
        if (AppPrefs.isExplicitlyExited(this)) {
            DiagnosticLog.info(this, "SERVICE", "Tracking start suppressed: TripLogger explicitly exited")
            stopSelf()
            return
        }

        Log.e("TripLoggerDebug", "startTracking ENTER")
    if (AppPrefs.isBackupInProgress(this)) {
            Log.e("TripLoggerDebug", "startTracking ABORT: backup in progress")
            return
        }

        Log.e("TripLoggerDebug", "startTracking passed backup check")
	        Log.e("TripLoggerDebug", "after backup check; isTracking=$isTracking")

        if (isTracking) {
            Log.e("TripLoggerDebug", "startTracking ABORT: already tracking")
            Log.d("TripLoggerRecovery", "Ignoring duplicate ACTION_START; tracking runtime already active")
            DiagnosticLog.info(this, "SERVICE", "Duplicate ACTION_START ignored")
            return
        }

        // The enabled flag is persisted here so that a sticky restart with a null intent resumes
        // tracking.
        isTracking = true
        AppPrefs.setTrackingEnabled(this, true)
        DiagnosticLog.info(this, "SERVICE", "Tracking runtime starting")

        val automaticStartMode =
            AppPrefs.isAutomaticTrackingEnabled(this) &&
                FeatureAccess.has(
                    this,
                    FeatureAccess.Feature.AUTOMATIC_TRACKING
                )

        val orphanReconciliation =
            pointStore.reconcileZeroPointOrphanTrips()

        if (orphanReconciliation.closedTripIds.isNotEmpty()) {
            Log.w("TripLoggerRecovery", "Closed zero-point orphan trips: ${orphanReconciliation.closedTripIds.joinToString(",")}")
        }

	        // The manual path runs only if automatic mode is off and no trip is held in memory; a
	        // trip still held in memory is continued without asking the store again.
	        if (!automaticStartMode && !isTripActive && currentTripId <= 0L) {
            // After the beta's tracking end no journey opens, whatever started the service.
            if (!BetaPolicy.canStartNewJourney()) {
                DiagnosticLog.warning(this, "SERVICE", "Journey start refused: beta tracking has ended")
                stopTracking()
                return
            }
            val now = System.currentTimeMillis()
            currentTripType = AppPrefs.getNextTripType(this)
            // created=false means the store already had an open trip. That trip's stored type
            // replaces the pending one, and the pending next type is reset only when a new trip is
            // created.
            val tripStart = pointStore.getOrStartTrip(now, currentTripType)
            currentTripId = tripStart.tripId

            if (tripStart.created) {
                AppPrefs.resetNextTripType(this)
            } else {
	                currentTripType = pointStore.getTripType(currentTripId)
                Log.i("TripLoggerRecovery", "Adopted active trip id=$currentTripId type=$currentTripType")
            }

            isTripActive = true
            lastVehicleMotionTime = now
            // Clearing the callback time keeps the fast watchdog quiet until the first fix of this
            // session arrives.
            lastLocationCallbackTime = 0L

            getSharedPreferences("tracking_health", MODE_PRIVATE)
                .edit()
                .putLong("tracking_session_started", now)
                .putLong("last_location_callback", 0L)
                .apply()

            resetAutoStartCandidate()
        }

        // A service started with startForegroundService must call startForeground promptly, which
        // is why this call comes before the permission check; even the missing-permission path
        // shows a foreground notification.
        startForeground(
            NOTIFICATION_ID,
            buildNotification(
                if (automaticStartMode) {
                    "Arming automatic journey detection..."
                } else {
                    "Starting GPS tracking..."
                }
            )
        )

        // Returns with isTracking still true but with no provider or detector registered.
        if (!hasLocationPermission()) {
            updateNotification("Location permission missing")
            return
        }

        startBluetoothVehicleDetection()

        if (automaticStartMode && !isTripActive) {
            enterDormantState("Automatic tracking armed")
            return
        }

        // Reached for a manual trip, or in automatic mode when a trip is still held in memory, and
        // goes straight to TRACKING without the candidate phase.
        JourneyDetectionState.set(
            this,
            JourneyDetectionState.State.TRACKING
        )

        val watchdogWork =
            PeriodicWorkRequestBuilder<TrackingWatchdog>(
                15,
                TimeUnit.MINUTES
            ).build()

        WorkManager.getInstance(this)
            .enqueueUniquePeriodicWork(
                TrackingWatchdog.WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                watchdogWork
            )

        startPreferredLocationProvider()
        startMotionWatchdog()

        broadcastGpsUpdate(
            true,
            "-",
            "-",
            "-",
            "-",
            "waiting"
        )

        updateNotification("Manual journey started")
    }

    /**
     * Requests high-accuracy fixes every second; storage is throttled later in handleLocation. It
     * returns true as soon as the request is issued. An asynchronous failure falls back to native
     * GPS only if the mode is still FUSED, so a failure that arrives after a switch is ignored.
     */
    private fun startFusedGps(): Boolean {
        if (!hasLocationPermission()) {
            DiagnosticLog.warning(this, "GPS", "Fused GPS start rejected: location permission unavailable")
            return false
        }

	        val locationIntervalMs = 1_000L

        val request =
            LocationRequest.Builder(
	                Priority.PRIORITY_HIGH_ACCURACY,
	                locationIntervalMs
            )
                .setMinUpdateIntervalMillis(
	                    locationIntervalMs
                )
                .setMaxUpdateDelayMillis(
	                    locationIntervalMs
                )
                .build()

        return try {
	            val registration = fusedLocationClient.requestLocationUpdates(
                request,
                locationCallback,
                Looper.getMainLooper()
            )
	            registration.addOnSuccessListener {
	                if (locationProviderMode == LocationProviderMode.FUSED) {
	                    DiagnosticLog.info(this, "GPS", "Fused GPS registration confirmed")
	                }
	            }.addOnFailureListener { exception ->
	                if (locationProviderMode == LocationProviderMode.FUSED) {
	                    DiagnosticLog.warning(this, "GPS", "Fused GPS registration failed asynchronously: ${exception.message}; falling back to native GPS")
	                    stopLocationProviders()
	                    if (!startNativeGps()) {
	                        locationProviderMode = LocationProviderMode.NONE
	                        DiagnosticLog.error(this, "GPS", "Native GPS fallback also failed after Fused failure")
	                    }
	                }
	            }
            // The mode is set synchronously here, before the task listeners can report, so they
            // see FUSED unless another switch has happened since.
            locationProviderMode = LocationProviderMode.FUSED
            DiagnosticLog.info(this, "GPS", "Fused GPS requested; callbackInterval=${locationIntervalMs / 1_000}s; recordingInterval=${AppPrefs.getGpsSampleSeconds(this)}s")
            true
        } catch (exception: Exception) {
            DiagnosticLog.warning(this, "GPS", "Fused GPS start failed synchronously: ${exception.message}")
            false
        }
    }

    /**
     * A minimum distance of 0 makes updates purely time-based, at most one per second.
     */
    private fun startNativeGps(): Boolean {
        if (!hasLocationPermission()) {
            DiagnosticLog.warning(this, "GPS", "Native GPS start rejected: location permission unavailable")
            return false
        }

	        val locationIntervalMs = 1_000L

        return try {
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
	                locationIntervalMs,
                0f,
                gpsListener
            )
            locationProviderMode = LocationProviderMode.NATIVE
	            DiagnosticLog.info(this, "GPS", "Native GPS started; callbackInterval=${locationIntervalMs / 1_000}s; recordingInterval=${AppPrefs.getGpsSampleSeconds(this)}s")
            true
        } catch (exception: Exception) {
            DiagnosticLog.warning(this, "GPS", "Native GPS start failed: ${exception.message}")
            false
        }
    }

    /**
     * Stops both providers first so a restart never leaves two registrations; fused is tried
     * before native.
     */
    private fun startPreferredLocationProvider() {
        stopLocationProviders()
        if (startFusedGps()) return
        if (startNativeGps()) return
        locationProviderMode = LocationProviderMode.NONE
        DiagnosticLog.error(this, "GPS", "No location provider available")
        updateNotification("Location provider unavailable")
    }

    /**
     * Both providers are removed whatever the current mode, and errors from either removal are
     * dropped.
     */
    private fun stopLocationProviders() {
        try { fusedLocationClient.removeLocationUpdates(locationCallback) } catch (_: Exception) {}
        try { locationManager.removeUpdates(gpsListener) } catch (_: Exception) {}
        locationProviderMode = LocationProviderMode.NONE
    }

    /**
     * Tries the other provider first. For example, FUSED retries with native and falls back to
     * fused; NATIVE or NONE tries fused first.
     */
    private fun switchLocationProviderForRecovery() {
        val previousMode = locationProviderMode
        DiagnosticLog.warning(this, "GPS", "Location provider recovery started; previous=$previousMode")
        stopLocationProviders()
        val recovered = when (previousMode) {
            LocationProviderMode.FUSED -> startNativeGps() || startFusedGps()
            LocationProviderMode.NATIVE -> startFusedGps() || startNativeGps()
            LocationProviderMode.NONE -> startFusedGps() || startNativeGps()
        }
        if (recovered) {
            DiagnosticLog.info(this, "GPS", "Location provider recovery succeeded; active=$locationProviderMode")
        } else {
            locationProviderMode = LocationProviderMode.NONE
            DiagnosticLog.error(this, "GPS", "Location provider recovery failed")
            updateNotification("Location recovery failed")
        }
    }

    private enum class LocationProviderMode { NONE, FUSED, NATIVE }

    /**
     * Shared path for every fix from either provider. In order it records callback health, rejects
     * fixes worse than 100 m, refreshes motion times, advances the auto-start run or opens a trip,
     * ends an expired automatic trip, and finally stores a throttled trip point or handles
     * heartbeats.
     */
    private fun handleLocation(location: Location, source: String) {
        if (!isTracking) return

        lastLocationCallbackTime = System.currentTimeMillis()
        // Persisted so the time outlives the process; the fast watchdog itself reads the in-memory
        // field above.
        getSharedPreferences("tracking_health", MODE_PRIVATE)
            .edit()
            .putLong("last_location_callback", System.currentTimeMillis())
            .apply()

	        // Location speed is in m/s; for example, 10 m/s gives 36 km/h.
	        val speedKmh = location.speed * 3.6f
        if (JourneyDetectionState.get(this) == JourneyDetectionState.State.CANDIDATE) {
            val message = "CANDIDATE GPS: source=$source " +
                "speed=${String.format(Locale.US, "%.1f", speedKmh)}km/h " +
                "accuracy=${String.format(Locale.US, "%.1f", location.accuracy)}m " +
                "hasSpeed=${location.hasSpeed()} " +
                "hasAccuracy=${location.hasAccuracy()} " +
                "fixes=$autoStartCandidateFixes"
            Log.e("TripLoggerDebug", message)
            DiagnosticLog.info(this, "AUTO_START", message)
        }
	        // The displayed time is when the fix was processed, not the fix's own timestamp.
	        val timestamp = SimpleDateFormat("HH:mm:ss", Locale.UK).format(Date())

        // These format calls use the default locale, so the decimal separator can be a comma. The
        // strings only feed the notification and the broadcasts.
        val latText = String.format("%.6f", location.latitude)
        val lonText = String.format("%.6f", location.longitude)
        val speedText = String.format("%.1f", speedKmh)
        val accuracyText = String.format("%.1f", location.accuracy)

        // A rejected fix still counts as a callback for the watchdog, because the callback time
        // was already recorded above, but it changes no trip or candidate state.
        if (location.accuracy > 100f) {
            DiagnosticLog.warning(this, "GPS", "Rejected poor GPS fix; source=$source; accuracy=${String.format(Locale.US, "%.1f", location.accuracy)}m")
            updateNotification(
                "Rejected poor GPS fix\n" +
                    "Source: $source\n" +
                    "Accuracy: $accuracyText m\n" +
                    "Last fix: $timestamp"
            )
            return
        }

        val now = System.currentTimeMillis()
        if (lastDiagnosticGpsSampleTime == 0L || now - lastDiagnosticGpsSampleTime >= 300_000L) {
            lastDiagnosticGpsSampleTime = now
            DiagnosticLog.info(this, "GPS", "GPS health; source=$source; accuracy=${String.format(Locale.US, "%.1f", location.accuracy)}m; speed=${String.format(Locale.US, "%.1f", speedKmh)}km/h; tripActive=$isTripActive; tripId=$currentTripId; state=${JourneyDetectionState.get(this)}")
        }
	        val speedThreshold = AppPrefs.getAutoStartSpeedKmh(this)

	        // A reliable moving fix refreshes the trip's motion time unless the automatic timeout
	        // has already passed. In that case the time stays stale so that the check below ends
	        // the trip. For example, after six minutes with no motion a 20 km/h fix does not
	        // revive the trip.
	        if (
            location.hasSpeed() &&
                location.hasAccuracy() &&
                speedKmh >= activeTripMotionSpeedKmh &&
            speedKmh <= maximumPlausibleAutoStartSpeedKmh &&
            location.accuracy <= maximumAutoStartAccuracyM
        ) {
            lastConfirmedVehicleMotionTime = now

	            if (
                isTripActive &&
                currentTripId > 0L
            ) {
                val automaticTrackingActive =
                    AppPrefs.isAutomaticTrackingEnabled(this) &&
                        FeatureAccess.has(
                            this,
                            FeatureAccess.Feature.AUTOMATIC_TRACKING
                        )

                val tripExpired =
                    automaticTrackingActive &&
                        lastVehicleMotionTime > 0L &&
                        now - lastVehicleMotionTime > activeJourneyStopTimeoutMs(now)

                if (!tripExpired) {
                    lastVehicleMotionTime = now
                }
            }
        }

	        // Uses the user's auto-start speed threshold, not the 3 km/h active-trip minimum. The
	        // run advances only in automatic mode.
	        if (
            !isTripActive &&
            location.hasSpeed() &&
                location.hasAccuracy() &&
                speedKmh >= speedThreshold &&
	                speedKmh <= maximumPlausibleAutoStartSpeedKmh &&
            location.accuracy <= maximumAutoStartAccuracyM
        ) {
            if (
                AppPrefs.isAutomaticTrackingEnabled(this) &&
                FeatureAccess.has(
                    this,
                    FeatureAccess.Feature.AUTOMATIC_TRACKING
                )
            ) {
                // Allows at least 15 seconds between qualifying fixes, or twice the sample
                // interval if that is longer. For example, 10-second sampling allows a 20-second
                // gap, while 5-second sampling still gets 15 seconds, before the run restarts.
                val maximumCandidateGapMs = maxOf(
                    15_000L,
                    AppPrefs.getGpsSampleSeconds(this) * 2_000L
                )

                if (autoStartCandidateFixes > 0 && autoStartCandidateLastFix > 0L && now - autoStartCandidateLastFix > maximumCandidateGapMs) resetAutoStartCandidate()
                // The run start is stamped on the first qualifying fix only, but the count and the
                // last-fix time advance on every qualifying fix.
                if (autoStartCandidateFixes == 0) autoStartCandidateSince = now
                autoStartCandidateFixes++
                autoStartCandidateLastFix = now
                // For example, qualifying fixes at 0 s and 3 s give 2 fixes but only 3 seconds, so
                // nothing starts; a third at 5 s meets both conditions.
                val enoughFixes = autoStartCandidateFixes >= requiredAutoStartFixes
                val enoughMotion = now - autoStartCandidateSince >= minimumAutoStartDurationMs
                val connectedAddress = connectedVehicleAddress

                // Only profiles marked as definitive confirmation pass their trip type to the
                // resolver.
                val connectedProfile = connectedAddress?.let { address ->
                    AppPrefs.getBluetoothVehicleProfiles(this)
                        .firstOrNull {
                            it.enabled &&
                            it.definitiveVehicleConfirmation &&
                            it.bluetoothAddress.equals(address, ignoreCase = true)
                        }
                }

                if (enoughFixes && enoughMotion) {
                    if (!BetaPolicy.canStartNewJourney()) {
                        DiagnosticLog.warning(this, "AUTO_START", "Journey start refused: beta tracking has ended")
                        stopTracking()
                        return
                    }
                    currentTripType = TripTypeResolver.resolve(
                        defaultType = AppPrefs.getTripType(this),
                        pendingType = AppPrefs.getNextTripType(this),
                        pendingSource = AppPrefs.getNextTripTypeSource(this),
                        definitiveBluetoothType = connectedProfile?.tripType
                    )
                    val tripStart = pointStore.getOrStartTrip(now, currentTripType)
                    currentTripId = tripStart.tripId

                    if (tripStart.created) {
	                        AppPrefs.resetNextTripType(this)
                        isTripActive = true
                        lastVehicleMotionTime = now
                        resetAutoStartCandidate()
	                        enterActiveTrackingState("Automatic journey qualified")
                    } else {
	                        // The store already had an open trip. Whether it is adopted or closed
	                        // depends on its last reliable stored motion.
	                        currentTripType = pointStore.getTripType(currentTripId)

                        val lastPersistedMotionAt =
                            pointStore.getLastReliableMotionTimestamp(
                                tripId = currentTripId,
                                minimumSpeedKmh = activeTripMotionSpeedKmh,
                                maximumAccuracyM = maximumAutoStartAccuracyM
                            )

                        // A trip whose stored motion is more than five minutes old is closed at
                        // the last motion plus five minutes, or at now if that is earlier. For
                        // example, last motion 20 minutes ago gives an end time 15 minutes ago,
                        // and a new trip then starts.
                        if (
                            lastPersistedMotionAt != null &&
                            now - lastPersistedMotionAt > stopTripAfterMs
                        ) {
                            val staleTripId = currentTripId

                            Log.w(
                                "TripLoggerRecovery",
                                "Closing stale automatic trip id=$staleTripId; " +
                                    "lastMotion=$lastPersistedMotionAt; " +
                                    "inactiveMs=${now - lastPersistedMotionAt}"
                            )

                            DiagnosticLog.info(
                                this,
                                "AUTO_STOP",
                                "Closing stale recovered automatic trip " +
                                    "id=$staleTripId; " +
                                    "inactiveMs=${now - lastPersistedMotionAt}"
                            )

                            val staleEndTime =
                                minOf(
                                    now,
                                    lastPersistedMotionAt + stopTripAfterMs
                                )

                            pointStore.endTrip(
                                staleTripId,
                                staleEndTime
                            )

                            scheduleUploadWorker()

                            isTripActive = false
                            currentTripId = 0L
                            currentTripType = TripTypeResolver.resolve(
                                defaultType = AppPrefs.getTripType(this),
                                pendingType = AppPrefs.getNextTripType(this),
                                pendingSource = AppPrefs.getNextTripTypeSource(this),
                                definitiveBluetoothType = connectedProfile?.tripType
                            )

                            val replacementStart =
                                pointStore.getOrStartTrip(now, currentTripType)

                            // endTrip has just closed the open trip, so a non-created result
                            // breaks this path's invariant. The exception propagates out of the
                            // location callback.
                            if (!replacementStart.created) {
                                throw IllegalStateException(
                                    "Expected new automatic trip " +
                                        "after closing stale trip"
                                )
                            }

                            currentTripId = replacementStart.tripId

                            AppPrefs.resetNextTripType(this)

                            isTripActive = true
                            lastVehicleMotionTime = now
                            resetAutoStartCandidate()

                            enterActiveTrackingState(
                                "Automatic journey qualified " +
                                    "after stale recovery"
                            )
                        } else {
                            Log.i(
                                "TripLoggerRecovery",
                                "Automatic path adopted active trip id=$currentTripId type=$currentTripType lastMotion=$lastPersistedMotionAt"
                            )

                            isTripActive = true

                            // Resuming from the stored motion time means a trip last moving 3
                            // minutes ago gets only the remaining time before the automatic stop.
                            // Null starts the clock now.
                            lastVehicleMotionTime = lastPersistedMotionAt ?: now
                            resetAutoStartCandidate()

                            enterActiveTrackingState(
                                "Automatic journey recovered"
                            )
                        }
                    }
                }
            }
        } else if (!isTripActive) resetAutoStartCandidate()

        val automaticTrackingActive =
            AppPrefs.isAutomaticTrackingEnabled(this) &&
                FeatureAccess.has(
                    this,
                    FeatureAccess.Feature.AUTOMATIC_TRACKING
                )

        // Only automatic trips end here; with automatic mode off a trip stays open until an
        // explicit stop.
        if (
            isTripActive &&
            (
                automaticTrackingActive &&
                now - lastVehicleMotionTime > activeJourneyStopTimeoutMs(now)
            )
        ) {
            if (currentTripId > 0L) {
                pointStore.endTrip(currentTripId, now)
	                scheduleUploadWorker()
            }

            isTripActive = false
            currentTripId = 0L
            currentTripType = "unclassified"

            val remainOnline =
                AppPrefs.isAutomaticTrackingEnabled(this) &&
                    FeatureAccess.has(
                        this,
                        FeatureAccess.Feature.AUTOMATIC_TRACKING
                    )

            if (!remainOnline) {
	                AppPrefs.setTrackingEnabled(this, false)
                WorkManager.getInstance(this).cancelUniqueWork(TrackingWatchdog.WORK_NAME)
	                shutdownTrackingRuntime()
                return
            }

            // The next trip type was reset when the ended trip was created, so a vehicle that is
            // still connected seeds it again before the service goes back to sleep.
            connectedVehicleAddress?.let { address ->
                val profile = AppPrefs.getBluetoothVehicleProfiles(this)
                    .firstOrNull {
                        it.enabled &&
                        it.bluetoothAddress.equals(
                            address,
                            ignoreCase = true
                        )
                    }

	                if (profile != null) {
                    val changed = AppPrefs.setNextTripTypeFromBluetooth(
                        this,
                        profile.tripType
                    )

                    if (changed) {
                        broadcastClassificationUpdate()
                    }
                }
            }
            // DORMANT stops GPS, so this fix is the last one handled until a motion wake.
            enterDormantState("Automatic journey ended")

            return
        }

        if (isTripActive && currentTripId != 0L) {
	            // Broadcast on every fix, before the storage throttle, so listeners see updates
	            // once a second even when few points are saved.
	            broadcastGpsUpdate(true, latText, lonText, speedText, accuracyText, "$timestamp / $source")
	            // For example, a 5-second sample setting gives 5000 ms, so with one-second
	            // callbacks about every fifth fix is stored. The upload trigger and the
	            // notification run only when a point is saved.
	            val recordingIntervalMs = AppPrefs.getGpsSampleSeconds(this) * 1_000L
	            if (lastRecordedLocationTime == 0L || now - lastRecordedLocationTime >= recordingIntervalMs) {
	                val savedPointId = pointStore.insertLocation(location, currentTripId)
	                lastRecordedLocationTime = now
	            scheduleUploadByPolicy(now)
            val queueCount = pointStore.pendingCount()
	            updateNotification("Trip active #$currentTripId\nType: $currentTripType\nSource: $source\nLat: $latText\nLon: $lonText\nSpeed: $speedText km/h\nAccuracy: $accuracyText m\nLast fix: $timestamp\nSaved point: $savedPointId\nQueue: $queueCount")
	            }
        } else {
	            // Cleared outside trips so the next trip stores its first fix immediately.
	            lastRecordedLocationTime = 0L
            // Heartbeats need Traccar enabled, a non-blank server URL and a positive interval.
            val traccarEnabled =
                AppPrefs.isTraccarEnabled(this) &&
                AppPrefs.getServerUrl(this).isNotBlank()

            val heartbeatMinutes =
                AppPrefs.getTraccarHeartbeatMinutes(this)

            val heartbeatEnabled =
                traccarEnabled &&
                heartbeatMinutes > 0

            if (heartbeatEnabled) {
                val heartbeatIntervalMs = heartbeatMinutes * 60_000L

                if (now - lastHeartbeatTime >= heartbeatIntervalMs) {
                    // Trip id 0 stores the point without attaching it to any trip.
                    val heartbeatPointId =
                        pointStore.insertLocation(location, 0L)

                    lastHeartbeatTime = now

                    scheduleUploadWorker()

                    updateNotification(
                        "Heartbeat sent\n" +
                        "Source: $source\n" +
                        "Lat: $latText\n" +
                        "Lon: $lonText\n" +
                        "Accuracy: $accuracyText m\n" +
                        "Heartbeat point: $heartbeatPointId"
                    )
                } else {
                    // Integer division rounds down. For example, a 10-minute interval with 3.5
                    // minutes elapsed shows 6 minutes.
                    val nextHeartbeatMinutes =
                        (
                            heartbeatIntervalMs -
                            (now - lastHeartbeatTime)
                        ) / 60_000L

                    updateNotification(
                        "Tracking armed\n" +
                        "Source: $source\n" +
	                        "Speed: $speedText km/h\n" +
                        "Accuracy: $accuracyText m\n" +
                        "Heartbeat in: " +
                        "${nextHeartbeatMinutes.coerceAtLeast(0L)}m\n" +
                        "Waiting for vehicle movement"
                    )
                }
            } else {
                updateNotification("Tracking armed\nSource: $source\nSpeed: $speedText km/h\nAccuracy: $accuracyText m\nHeartbeat: off\nWaiting for vehicle movement")
            }

	            broadcastGpsUpdate(true, latText, lonText, speedText, accuracyText, "$timestamp / $source")
        }
	    }

	    /**
	     * Registers the accelerometer only if the device has one. The watchdog runnable is removed
	     * before it is posted, so only one chain runs, and its first check happens on the next
	     * loop pass.
	     */
	    private fun startMotionWatchdog() {
        val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

        if (accelerometer != null) {
            sensorManager.registerListener(
                motionListener,
                accelerometer,
                SensorManager.SENSOR_DELAY_NORMAL
            )
        }

        watchdogHandler.removeCallbacks(fastWatchdogRunnable)
        watchdogHandler.post(fastWatchdogRunnable)
    }

    /**
     * Needs Traccar enabled and a server URL. Unknown policies upload on every point. For example,
     * batch_5_minutes triggers on the first point and then on the first point at least 300 seconds
     * after the last trigger; batch_10_points checks the whole pending queue.
     */
    private fun scheduleUploadByPolicy(now: Long) {
        if (!AppPrefs.isTraccarEnabled(this)) return
        if (AppPrefs.getServerUrl(this).isBlank()) return

        when (AppPrefs.getTraccarUploadPolicy(this)) {
            "each_point" -> { scheduleUploadWorker(); lastUploadTriggerTime = now }
            "batch_10_points" -> if (pointStore.pendingCount() >= 10) { scheduleUploadWorker(); lastUploadTriggerTime = now }
            "batch_5_minutes" -> if (lastUploadTriggerTime == 0L || now - lastUploadTriggerTime >= 5 * 60 * 1000L) { scheduleUploadWorker(); lastUploadTriggerTime = now }
            "batch_10_minutes" -> if (lastUploadTriggerTime == 0L || now - lastUploadTriggerTime >= 10 * 60 * 1000L) { scheduleUploadWorker(); lastUploadTriggerTime = now }
            else -> { scheduleUploadWorker(); lastUploadTriggerTime = now }
        }
    }

    /**
     * KEEP on both requests means repeated calls do not stack: a pending one-time upload absorbs
     * them, and the 15-minute periodic upload is enqueued once and left in place. Retries of the
     * one-time upload back off exponentially from 15 seconds.
     */
    private fun scheduleUploadWorker() {
        val immediate = OneTimeWorkRequestBuilder<UploadWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(this).enqueueUniqueWork(UploadWorker.WORK_NAME_NOW, ExistingWorkPolicy.KEEP, immediate)
        val periodic = PeriodicWorkRequestBuilder<UploadWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(UploadWorker.WORK_NAME_PERIODIC, ExistingPeriodicWorkPolicy.KEEP, periodic)
    }

    /**
     * Closes the trip held in memory or, if there is none, the store's open trip, so a trip left
     * open by an earlier process also ends. Clearing the enabled flag makes a later sticky restart
     * stop itself.
     */
    private fun stopTracking() {
        DiagnosticLog.info(this, "SERVICE", "Explicit tracking stop; activeTrip=$isTripActive; tripId=$currentTripId")
        val tripIdToClose = if (isTripActive && currentTripId > 0L) currentTripId else pointStore.getActiveTripId()
        if (tripIdToClose != null && tripIdToClose > 0L) {
            DiagnosticLog.info(this, "SERVICE", "Explicit STOP closing tripId=$tripIdToClose; memoryTripId=$currentTripId; memoryActive=$isTripActive")
            pointStore.endTrip(tripIdToClose, System.currentTimeMillis())
            scheduleUploadWorker()
        }
        isTripActive = false
        currentTripId = 0L
        currentTripType = "unclassified"
        AppPrefs.setTrackingEnabled(this, false)
        WorkManager.getInstance(this).cancelUniqueWork(TrackingWatchdog.WORK_NAME)
	        AppPrefs.setBackupInProgress(this, false)
	        AppPrefs.setBackupRuntimePaused(this, false)
	        shutdownTrackingRuntime()
    }

    /**
     * Same closing sequence as stopTracking, but it sets the explicit-exit flag first, which makes
     * later ACTION_START and null restarts stop the service.
     */
    private fun exitTripLogger() {
        DiagnosticLog.info(this, "SERVICE", "Explicit full TripLogger exit; activeTrip=$isTripActive; tripId=$currentTripId")
        AppPrefs.setExplicitlyExited(this, true)
        val tripIdToClose = if (isTripActive && currentTripId > 0L) currentTripId else pointStore.getActiveTripId()
        if (tripIdToClose != null && tripIdToClose > 0L) {
            pointStore.endTrip(tripIdToClose, System.currentTimeMillis())
            scheduleUploadWorker()
        }
        isTripActive = false
        currentTripId = 0L
        currentTripType = "unclassified"
        AppPrefs.setTrackingEnabled(this, false)
        WorkManager.getInstance(this).cancelUniqueWork(TrackingWatchdog.WORK_NAME)
	        AppPrefs.setBackupInProgress(this, false)
	        AppPrefs.setBackupRuntimePaused(this, false)
        shutdownTrackingRuntime()
    }

/**
 * A backup is refused while any journey is open: both flags stay false and tracking carries on.
 * Otherwise the in-progress flag is set before shutdown, so starts during the backup are refused,
 * and the paused flag is set only after the runtime is down.
 */
private fun pauseForBackup() {
        AppPrefs.setBackupRuntimePaused(this, false)

        val activeJourneyExists =
            isTripActive ||
            pointStore.hasActiveTrip()

        if (activeJourneyExists) {
            AppPrefs.setBackupInProgress(this, false)
            return
        }

        AppPrefs.setBackupInProgress(this, true)
        shutdownTrackingRuntime()
        AppPrefs.setBackupRuntimePaused(this, true)
    }
/**
 * pauseForBackup leaves the tracking-enabled flag untouched, so an enabled tracker restarts here;
 * otherwise the service stops itself.
 */
private fun resumeAfterBackup() {
	        AppPrefs.setBackupRuntimePaused(this, false)
        AppPrefs.setBackupInProgress(this, false)

        if (
            AppPrefs.isTrackingEnabled(this) &&
            !AppPrefs.isExplicitlyExited(this)
        ) {
            startTracking()
        } else {
            stopSelf()
        }
    }

/**
 * Leaves isTripActive, currentTripId and stored trips as they are; callers that end a trip do so
 * before calling this.
 */
private fun shutdownTrackingRuntime() {
        DiagnosticLog.info(this, "SERVICE", "Tracking runtime shutdown")
        isTracking = false
        candidateStartedAt = 0L
        resetAutoStartCandidate()
        JourneyDetectionState.set(this, JourneyDetectionState.State.DORMANT)
        // Removes both the candidate timeout and the fast watchdog runnable.
        watchdogHandler.removeCallbacksAndMessages(null)
        stopBluetoothVehicleDetection()
        dormantMotionDetector?.cancel()
        dormantMotionFallbackDetector?.cancel()
        try { sensorManager.unregisterListener(motionListener) } catch (_: Exception) {}
        WorkManager.getInstance(this).cancelUniqueWork(TrackingWatchdog.WORK_NAME)
        stopLocationProviders()
        broadcastGpsUpdate(false, "-", "-", "-", "-", "-")
        // Also removes the notification, so nothing remains visible after tracking stops.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Repeats the runtime cleanup because the service can be destroyed without passing through
     * shutdownTrackingRuntime. The power receiver is always registered in onCreate, so it is
     * unregistered unconditionally here.
     */
    override fun onDestroy() {
        Log.e("TripLoggerDebug", "TrackingService onDestroy")
        DiagnosticLog.info(this, "SERVICE", "TrackingService destroyed; tracking=$isTracking; activeTrip=$isTripActive; tripId=$currentTripId")
        watchdogHandler.removeCallbacksAndMessages(null)
        dormantMotionDetector?.cancel()
        dormantMotionFallbackDetector?.cancel()
        stopBluetoothVehicleDetection()
        try { sensorManager.unregisterListener(motionListener) } catch (_: Exception) {}
        stopLocationProviders()
        unregisterReceiver(powerEventReceiver)
        super.onDestroy()
    }

    /**
     * Only fine location is checked; coarse-only access counts as missing.
     */
    private fun hasLocationPermission(): Boolean {
        return ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun broadcastActiveTripTypeUpdate() {
        val intent = Intent(ACTION_ACTIVE_TRIP_TYPE_UPDATE).apply {
            // setPackage limits delivery to receivers inside this app.
            setPackage(packageName)
            putExtra("tripId", currentTripId)
            putExtra("tripType", currentTripType)
        }

        sendBroadcast(intent)
    }

    private fun broadcastClassificationUpdate() {
        val intent = Intent(ACTION_CLASSIFICATION_UPDATE).apply {
            setPackage(packageName)
            putExtra("nextTripType", AppPrefs.getNextTripType(this@TrackingService))
        }

        sendBroadcast(intent)
    }

    private fun broadcastGpsUpdate(
        running: Boolean,
        lat: String,
        lon: String,
        speed: String,
        accuracy: String,
        lastFix: String
    ) {
        val intent = Intent(ACTION_GPS_UPDATE).apply {
            setPackage(packageName)
            putExtra("serviceRunning", running)
            putExtra("lat", lat)
            putExtra("lon", lon)
            putExtra("speedKmh", speed)
            putExtra("accuracy", accuracy)
            putExtra("lastFix", lastFix)
            putExtra("tripId", currentTripId)
            putExtra("tripType", currentTripType)
            putExtra("nextTripType", AppPrefs.getNextTripType(this@TrackingService))
            // Reads the pending count from the store on every broadcast, which happens once per
            // fix while a trip is active.
            putExtra("queueCount", pointStore.pendingCount())
        }
        sendBroadcast(intent)
    }

    /**
     * notify with the shared id replaces the foreground notification's text in place.
     */
    private fun updateNotification(text: String) {
        val notification = buildNotification(text)
        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(NOTIFICATION_ID, notification)
    }

    /**
     * The collapsed text is always "Tracking active"; the detailed status appears only in the
     * expanded big-text style. FLAG_IMMUTABLE supplies the mutability flag that newer Android
     * releases require.
     */
    private fun buildNotification(text: String): Notification {
        val openAppIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Trip Logger")
            .setContentText("Tracking active")
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setOngoing(true)
            .setContentIntent(openAppIntent)
            .build()
    }

    /**
     * Low importance keeps the ongoing notification silent. Creating a channel that already exists
     * does not reset its importance.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Trip tracking",
            NotificationManager.IMPORTANCE_LOW
        )

        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
