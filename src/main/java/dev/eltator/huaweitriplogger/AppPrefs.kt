/*
 * Stores the app's settings and a few runtime flags in one private SharedPreferences file, with a
 * getter and setter for each key. Many reads check the stored value against an allowed set or
 * range and fall back to a default, so bad stored values do not reach callers. Most writes use
 * apply(), while setup state, explicit exit, backup flags and a newly generated device ID use
 * commit(). The next journey's trip type is stored with a source tag (default, bluetooth or
 * manual); setTripType, setNextTripType, setNextTripTypeFromBluetooth and resetNextTripType read
 * that tag to decide which of them may overwrite the value. Bluetooth vehicle profiles are stored
 * as a single JSON array string.
 */
package dev.eltator.huaweitriplogger

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * A singleton with no fields of its own. Every method takes a Context and looks up the preferences
 * through the application context on each call, so the object never keeps a reference to an
 * activity.
 */
object AppPrefs {
    /**
     * All the keys below live in this one file, and each stored value is reachable only through
     * its exact key string. Changing a key constant leaves the old stored value unread.
     */
    private const val PREFS_NAME = "trip_logger_prefs"
    private const val KEY_SERVER_URL = "server_url"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_API_URL = "api_url"
    private const val KEY_API_USERNAME = "api_username"
    private const val KEY_API_PASSWORD = "api_password"
    private const val KEY_API_DEVICE_ID = "api_device_id"
    private const val KEY_TRACKING_ENABLED = "tracking_enabled"
    private const val KEY_EXPLICITLY_EXITED = "explicitly_exited"
    private const val KEY_BACKUP_IN_PROGRESS = "backup_in_progress"
    private const val KEY_BACKUP_RUNTIME_PAUSED = "backup_runtime_paused"
    private const val KEY_AUTOMATIC_TRACKING = "automatic_tracking"
    private const val KEY_GPS_SAMPLE_SECONDS = "gps_sample_seconds"
    private const val KEY_TRACCAR_UPLOAD_POLICY = "traccar_upload_policy"
    private const val KEY_TRACCAR_HEARTBEAT_MINUTES = "traccar_heartbeat_minutes"
    private const val KEY_TRACCAR_ENABLED = "traccar_enabled"
    private const val KEY_SPEED_UNIT = "speed_unit"
    private const val KEY_SPEED_DISPLAY_STYLE = "speed_display_style"
    private const val KEY_TRIP_TYPE = "trip_type"
    private const val KEY_NEXT_TRIP_TYPE = "next_trip_type"
    private const val KEY_NEXT_TRIP_TYPE_SOURCE = "next_trip_type_source"
    private const val KEY_BLUETOOTH_VEHICLE_PROFILES = "bluetooth_vehicle_profiles"
    private const val KEY_FUN_MODE = "fun_mode"
    private const val KEY_AUTO_START_SPEED_KMH = "auto_start_speed_kmh"
    private const val KEY_DEBUG_ENABLED = "debug_enabled"
    private const val KEY_UI_THEME = "ui_theme"
    private const val KEY_SHOW_EXIT_EXPLANATION = "show_exit_explanation"

    private const val KEY_LAST_UPLOAD_STATUS = "last_upload_status"
    private const val KEY_LAST_UPLOAD_MESSAGE = "last_upload_message"
    private const val KEY_LAST_UPLOAD_TIME = "last_upload_time"

    private const val DEFAULT_UI_THEME = "Dark"
    /**
     * These are the only source tags getNextTripTypeSource returns. Any other stored string is
     * read back as NEXT_TRIP_SOURCE_DEFAULT.
     */
    const val NEXT_TRIP_SOURCE_DEFAULT = "default"
    const val NEXT_TRIP_SOURCE_BLUETOOTH = "bluetooth"
    const val NEXT_TRIP_SOURCE_MANUAL = "manual"

    private const val DEFAULT_SERVER_URL = ""
    private const val DEFAULT_API_URL = ""
    private const val DEFAULT_API_USERNAME = ""
    private const val DEFAULT_API_PASSWORD = ""
    private const val DEFAULT_API_DEVICE_ID = ""
    private const val DEFAULT_SPEED_UNIT = "mph"
    const val SPEED_DISPLAY_STANDARD = "standard"
    const val SPEED_DISPLAY_CLASSIC_BLUE_RED = "classic_blue_red"
    private const val DEFAULT_TRIP_TYPE = "Personal"
    private const val KEY_SETUP_COMPLETED = "setup_completed"
    private const val KEY_SETUP_STATE_INITIALISED = "setup_state_initialised"
    /**
     * The auto-start speed is kept within 1 to 50 km/h both when it is written and when it is
     * read.
     */
    const val DEFAULT_AUTO_START_SPEED_KMH = 8.0f
    const val DEFAULT_GPS_SAMPLE_SECONDS = 10
    /**
     * Each options set below is used twice: require() in the setter rejects values outside it, and
     * the getter swaps any stored value outside it for the default. A new option has to be added
     * to the set before either method will accept it.
     */
    val GPS_SAMPLE_OPTIONS = setOf(5, 10, 30, 60)
    const val DEFAULT_TRACCAR_UPLOAD_POLICY = "each_point"
    val TRACCAR_UPLOAD_POLICY_OPTIONS = setOf("each_point", "batch_10_points", "batch_5_minutes", "batch_10_minutes")
    const val DEFAULT_TRACCAR_HEARTBEAT_MINUTES = 60
    val TRACCAR_HEARTBEAT_OPTIONS = setOf(0, 30, 60, 120)
    private const val KEY_AUTO_PRE_UPDATE_BACKUP = "auto_pre_update_backup"
    private const val KEY_KEEP_PREVIOUS_AUTO_BACKUP = "keep_previous_auto_backup"

    /**
     * A profile is identified by bluetoothAddress. The stored form of that address is trimmed and
     * uppercase. A profile built without the last two arguments is enabled and has no definitive
     * confirmation.
     */
    data class BluetoothVehicleProfile(
        val bluetoothAddress: String,
        val bluetoothName: String,
        val vehicleName: String,
        val vehicleType: String,
        val tripType: String,
        val enabled: Boolean = true,
        val definitiveVehicleConfirmation: Boolean = false
    )

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @Synchronized
    private fun initialiseSetupState(context: Context) {
        val store = prefs(context)
        /**
         * Once the marker is set, this returns straight away, so values written later by
         * setSetupCompleted are never recomputed.
         */
        if (store.getBoolean(KEY_SETUP_STATE_INITIALISED, false)) return

        // Existing installs with any other saved preference keep their current
        // experience; a brand-new install explicitly starts at false.
        val hadExistingState = store.all.keys.any {
            it != KEY_SETUP_COMPLETED && it != KEY_SETUP_STATE_INITIALISED
        }
        /**
         * A setup-completed value that was stored explicitly always beats the value guessed from
         * other keys.
         */
        val completed = if (store.contains(KEY_SETUP_COMPLETED)) {
            store.getBoolean(KEY_SETUP_COMPLETED, false)
        } else {
            hadExistingState
        }
        /**
         * Both keys go in one commit so they are written together. If the write fails, the
         * exception below is thrown and the next call tries again, because the marker was not
         * stored.
         */
        val saved = store.edit()
            .putBoolean(KEY_SETUP_COMPLETED, completed)
            .putBoolean(KEY_SETUP_STATE_INITIALISED, true)
            .commit()
        if (!saved) throw IllegalStateException("Could not initialise TripLogger setup state")
    }

    fun isSetupCompleted(context: Context): Boolean {
        // Without this first step, an existing install that has never recorded the flag would read
        // false by default, which would not match the value the initialisation works out.
        initialiseSetupState(context)
        return prefs(context).getBoolean(KEY_SETUP_COMPLETED, false)
    }

    fun setSetupCompleted(context: Context, completed: Boolean) {
        // Running the initialisation first means the marker is set, so the inference above cannot
        // run later and replace the value written here.
        initialiseSetupState(context)
        val saved = prefs(context).edit()
            .putBoolean(KEY_SETUP_COMPLETED, completed)
            .commit()
        if (!saved) throw IllegalStateException("Could not save TripLogger setup state")
    }

    fun setAutomaticTracking(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTOMATIC_TRACKING, enabled).apply()
    }

    /**
     * Automatic tracking counts as on until it is explicitly set.
     */
    fun isAutomaticTrackingEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_AUTOMATIC_TRACKING, true)

    fun setAutoStartSpeedKmh(context: Context, speedKmh: Float) {
        // Out-of-range input is clamped instead of rejected. For example, 0.5 is stored as 1 and
        // 80 is stored as 50.
        val clean = speedKmh.coerceIn(1f, 50f)
        prefs(context).edit().putFloat(KEY_AUTO_START_SPEED_KMH, clean).apply()
    }

    /**
     * The read also clamps, so any stored value outside the range comes back inside it. For
     * example, a stored 120 is returned as 50.
     */
    fun getAutoStartSpeedKmh(context: Context): Float =
        prefs(context).getFloat(KEY_AUTO_START_SPEED_KMH, DEFAULT_AUTO_START_SPEED_KMH)
            .coerceIn(1f, 50f)

    fun setTrackingEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_TRACKING_ENABLED, enabled).apply()
    }

    fun setExplicitlyExited(context: Context, exited: Boolean) {
        // This uses commit() and throws if the write fails, so the caller knows whether the
        // explicit-exit state was actually stored.
        val saved = prefs(context).edit()
            .putBoolean(KEY_EXPLICITLY_EXITED, exited)
            .commit()
        if (!saved) throw IllegalStateException("Could not save TripLogger explicit-exit state")
    }

    fun isExplicitlyExited(context: Context): Boolean =
        prefs(context).getBoolean(KEY_EXPLICITLY_EXITED, false)

    fun setShowExitExplanation(context: Context, show: Boolean) {
        prefs(context).edit().putBoolean(KEY_SHOW_EXIT_EXPLANATION, show).apply()
    }

    fun isShowExitExplanationEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_SHOW_EXIT_EXPLANATION, true)

    /** Written with commit() so the flag is stored synchronously. */
    fun setBackupInProgress(context: Context, inProgress: Boolean) {
        prefs(context).edit().putBoolean(KEY_BACKUP_IN_PROGRESS, inProgress).commit()
    }

    fun isBackupInProgress(context: Context): Boolean =
        prefs(context).getBoolean(KEY_BACKUP_IN_PROGRESS, false)

    /**
     * Like the in-progress flag, this uses commit(), so the value is written before the call
     * returns.
     */
    fun setBackupRuntimePaused(context: Context, paused: Boolean) {
        prefs(context).edit().putBoolean(KEY_BACKUP_RUNTIME_PAUSED, paused).commit()
    }

    fun isBackupRuntimePaused(context: Context): Boolean =
        prefs(context).getBoolean(KEY_BACKUP_RUNTIME_PAUSED, false)

    /**
     * Tracking counts as off until it is explicitly set.
     */
    fun isTrackingEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_TRACKING_ENABLED, false)

    /** Restricts the saved value to the supported options, falling back to the default. */
    fun getGpsSampleSeconds(context: Context): Int {
        // For example, a stored 15 is not in GPS_SAMPLE_OPTIONS, so 10 is returned.
        val saved = prefs(context).getInt(KEY_GPS_SAMPLE_SECONDS, DEFAULT_GPS_SAMPLE_SECONDS)
        return if (saved in GPS_SAMPLE_OPTIONS) saved else DEFAULT_GPS_SAMPLE_SECONDS
    }

    fun setGpsSampleSeconds(context: Context, seconds: Int) {
        // require() throws IllegalArgumentException, so an unsupported interval is never written.
        require(seconds in GPS_SAMPLE_OPTIONS) {
            "Unsupported GPS sampling interval"
        }
        prefs(context).edit().putInt(KEY_GPS_SAMPLE_SECONDS, seconds).apply()
    }

    fun getTraccarUploadPolicy(context: Context): String {
        // For example, a stored "batch_1_hour" is not an allowed option, so "each_point" is
        // returned.
        val saved = prefs(context).getString(KEY_TRACCAR_UPLOAD_POLICY, DEFAULT_TRACCAR_UPLOAD_POLICY)
            ?: DEFAULT_TRACCAR_UPLOAD_POLICY
        return if (saved in TRACCAR_UPLOAD_POLICY_OPTIONS) saved else DEFAULT_TRACCAR_UPLOAD_POLICY
    }

    fun setTraccarUploadPolicy(context: Context, policy: String) {
        require(policy in TRACCAR_UPLOAD_POLICY_OPTIONS) {
            "Unsupported Traccar upload policy"
        }
        prefs(context).edit().putString(KEY_TRACCAR_UPLOAD_POLICY, policy).apply()
    }

    fun getTraccarHeartbeatMinutes(context: Context): Int {
        val saved = prefs(context).getInt(
            KEY_TRACCAR_HEARTBEAT_MINUTES,
            DEFAULT_TRACCAR_HEARTBEAT_MINUTES
        )
        // A stored value that is not allowed falls back to 60. For example, 45 returns 60. An
        // explicit 0 is allowed and is returned as it is.
        return if (saved in TRACCAR_HEARTBEAT_OPTIONS) saved else DEFAULT_TRACCAR_HEARTBEAT_MINUTES
    }

    fun setTraccarHeartbeatMinutes(context: Context, minutes: Int) {
        require(minutes in TRACCAR_HEARTBEAT_OPTIONS) {
            "Unsupported Traccar heartbeat interval"
        }
        prefs(context).edit().putInt(KEY_TRACCAR_HEARTBEAT_MINUTES, minutes).apply()
    }

    fun setTraccarEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_TRACCAR_ENABLED, enabled).apply()
    }

    fun isTraccarEnabled(context: Context): Boolean {
        val saved = prefs(context)
        // Once setTraccarEnabled has been called, the stored flag always wins, even if the server
        // URL is cleared later.
        return if (saved.contains(KEY_TRACCAR_ENABLED)) {
            saved.getBoolean(KEY_TRACCAR_ENABLED, false)
        } else {
            // Without an explicit setting, enabled when a server URL is configured.
            getServerUrl(context).isNotBlank()
        }
    }

    fun setServerUrl(context: Context, value: String) {
        // Surrounding whitespace is trimmed before the URL is saved, and the value is not
        // otherwise checked.
        prefs(context).edit().putString(KEY_SERVER_URL, value.trim()).apply()
    }

    fun getServerUrl(context: Context): String =
        prefs(context).getString(KEY_SERVER_URL, DEFAULT_SERVER_URL) ?: DEFAULT_SERVER_URL

    fun setDeviceId(context: Context, value: String) {
        prefs(context).edit().putString(KEY_DEVICE_ID, value.trim()).apply()
    }

    /**
     * Returns the saved device identifier, generating and persisting a new one
     * in the application's private preferences when none is stored.
     */
    @Synchronized
    fun getDeviceId(context: Context): String {
        val store = prefs(context)
        // A stored ID that is only whitespace counts as missing and is replaced with a new one.
        val existing = store.getString(KEY_DEVICE_ID, null)?.trim().orEmpty()
        if (existing.isNotEmpty()) return existing

        // The result is "triplogger-" followed by the first 16 hex characters of a random UUID
        // with its dashes removed, which makes 27 characters. Because the method is @Synchronized,
        // two first calls made at the same time return the same stored ID.
        val generated = "triplogger-" +
            UUID.randomUUID().toString().replace("-", "").take(16)
        // commit() so the ID is persisted before it is returned.
        val saved = store.edit().putString(KEY_DEVICE_ID, generated).commit()
        if (!saved) throw IllegalStateException("Could not persist TripLogger device ID")
        return generated
    }

    fun setApiUrl(context: Context, value: String) {
        prefs(context).edit().putString(KEY_API_URL, value.trim()).apply()
    }

    fun getApiUrl(context: Context): String =
        prefs(context).getString(KEY_API_URL, DEFAULT_API_URL) ?: DEFAULT_API_URL

    fun setApiUsername(context: Context, value: String) {
        prefs(context).edit().putString(KEY_API_USERNAME, value.trim()).apply()
    }

    fun getApiUsername(context: Context): String =
        prefs(context).getString(KEY_API_USERNAME, DEFAULT_API_USERNAME) ?: DEFAULT_API_USERNAME

    fun setApiPassword(context: Context, value: String) {
        // Unlike the other text settings, the password is stored exactly as given, without
        // trimming.
        prefs(context).edit().putString(KEY_API_PASSWORD, value).apply()
    }

    fun getApiPassword(context: Context): String =
        prefs(context).getString(KEY_API_PASSWORD, DEFAULT_API_PASSWORD) ?: DEFAULT_API_PASSWORD

    fun setApiDeviceId(context: Context, value: String) {
        prefs(context).edit().putString(KEY_API_DEVICE_ID, value.trim()).apply()
    }

    fun getApiDeviceId(context: Context): String =
        prefs(context).getString(KEY_API_DEVICE_ID, DEFAULT_API_DEVICE_ID) ?: DEFAULT_API_DEVICE_ID

    fun setSpeedUnit(context: Context, value: String) {
        // The speed unit is stored without any check. getSpeedUnit returns "mph" only when nothing
        // is stored.
        prefs(context).edit().putString(KEY_SPEED_UNIT, value).apply()
    }

    fun getSpeedUnit(context: Context): String =
        prefs(context).getString(KEY_SPEED_UNIT, DEFAULT_SPEED_UNIT) ?: DEFAULT_SPEED_UNIT

    fun setSpeedDisplayStyle(context: Context, style: String) {
        // Any value other than the classic style is stored as standard. For example, "fancy"
        // becomes "standard".
        val safeStyle = if (style == SPEED_DISPLAY_CLASSIC_BLUE_RED) {
            SPEED_DISPLAY_CLASSIC_BLUE_RED
        } else {
            SPEED_DISPLAY_STANDARD
        }
        prefs(context).edit().putString(KEY_SPEED_DISPLAY_STYLE, safeStyle).apply()
    }

    fun getSpeedDisplayStyle(context: Context): String =
        when (prefs(context).getString(KEY_SPEED_DISPLAY_STYLE, SPEED_DISPLAY_STANDARD)) {
            SPEED_DISPLAY_CLASSIC_BLUE_RED -> SPEED_DISPLAY_CLASSIC_BLUE_RED
            else -> SPEED_DISPLAY_STANDARD
        }

    fun setTripType(context: Context, value: String) {
        // A blank value resets the default trip type to "Personal".
        val clean = if (value.isBlank()) DEFAULT_TRIP_TYPE else value
        // apply() updates the in-memory preferences straight away, so the getTripType call inside
        // resetNextTripType already sees this new value.
        prefs(context).edit().putString(KEY_TRIP_TYPE, clean).apply()
        // With no manual or Bluetooth choice pending, the new default is the next journey's type.
        if (getNextTripTypeSource(context) == NEXT_TRIP_SOURCE_DEFAULT) resetNextTripType(context)
    }

    fun getTripType(context: Context): String =
        prefs(context).getString(KEY_TRIP_TYPE, DEFAULT_TRIP_TYPE) ?: DEFAULT_TRIP_TYPE

    /**
     * Only "Business", "Commute" and "Personal" are accepted. Anything else becomes the current
     * default trip type. For example, "Holiday" becomes whatever getTripType returns.
     */
    private fun cleanTripType(context: Context, value: String): String =
        when (value) {
            "Business", "Commute", "Personal" -> value
            else -> getTripType(context)
        }

    /**
     * Setting the source to manual blocks later Bluetooth updates until resetNextTripType sets it
     * back to default.
     */
    fun setNextTripType(context: Context, value: String) {
        prefs(context).edit()
            .putString(KEY_NEXT_TRIP_TYPE, cleanTripType(context, value))
            .putString(KEY_NEXT_TRIP_TYPE_SOURCE, NEXT_TRIP_SOURCE_MANUAL)
            .apply()
    }

    /**
     * If no next-trip type was ever written, this returns the current default trip type.
     */
    fun getNextTripType(context: Context): String =
        prefs(context).getString(
            KEY_NEXT_TRIP_TYPE,
            getTripType(context)
        ) ?: getTripType(context)

    fun getNextTripTypeSource(context: Context): String =
        when (prefs(context).getString(KEY_NEXT_TRIP_TYPE_SOURCE, NEXT_TRIP_SOURCE_DEFAULT)) {
            NEXT_TRIP_SOURCE_MANUAL -> NEXT_TRIP_SOURCE_MANUAL
            NEXT_TRIP_SOURCE_BLUETOOTH -> NEXT_TRIP_SOURCE_BLUETOOTH
            else -> NEXT_TRIP_SOURCE_DEFAULT
        }

    /**
     * Bluetooth can update the value that applies to the next journey, but it never
     * overwrites a manual choice. Returns true when Bluetooth changed the current value.
     */
    fun setNextTripTypeFromBluetooth(context: Context, value: String): Boolean {
        // For example, after setNextTripType(context, "Business"), a Bluetooth value of "Commute"
        // is ignored and false is returned. If the source is default or bluetooth, the Bluetooth
        // value replaces the stored one.
        if (getNextTripTypeSource(context) == NEXT_TRIP_SOURCE_MANUAL) return false
        prefs(context).edit()
            .putString(KEY_NEXT_TRIP_TYPE, cleanTripType(context, value))
            .putString(KEY_NEXT_TRIP_TYPE_SOURCE, NEXT_TRIP_SOURCE_BLUETOOTH)
            .apply()
        return true
    }

    /**
     * Copies the current default trip type into the next-trip slot and sets the source tag back to
     * default. This lets Bluetooth change the next-trip type again.
     */
    fun resetNextTripType(context: Context) {
        prefs(context).edit()
            .putString(KEY_NEXT_TRIP_TYPE, getTripType(context))
            .putString(KEY_NEXT_TRIP_TYPE_SOURCE, NEXT_TRIP_SOURCE_DEFAULT)
            .apply()
    }

    fun getBluetoothVehicleProfiles(context: Context): List<BluetoothVehicleProfile> {
        // If no profiles are stored, an empty list is returned.
        val raw = prefs(context).getString(KEY_BLUETOOTH_VEHICLE_PROFILES, null) ?: return emptyList()
        // Any JSON error makes the whole method return an empty list, so a single malformed entry
        // means no profiles are returned at all.
        return try {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    // Addresses are trimmed and uppercased to match how they are saved. Entries
                    // with a blank address are skipped.
                    val address = item.optString("bluetoothAddress").trim().uppercase()
                    if (address.isBlank()) continue
                    // Each field falls back on its own: vehicleName to bluetoothName and then
                    // "Vehicle", vehicleType to "Car", tripType to "Personal", enabled to true and
                    // definitiveVehicleConfirmation to false.
                    add(
                        BluetoothVehicleProfile(
                            bluetoothAddress = address,
                            bluetoothName = item.optString("bluetoothName"),
                            vehicleName = item.optString("vehicleName").ifBlank { item.optString("bluetoothName").ifBlank { "Vehicle" } },
                            vehicleType = when (item.optString("vehicleType")) {
                                "Car", "Van", "Motorcycle", "Other" -> item.optString("vehicleType")
                                else -> "Car"
                            },
                            tripType = when (item.optString("tripType")) {
                                "Personal", "Commute", "Business" -> item.optString("tripType")
                                else -> DEFAULT_TRIP_TYPE
                            },
                            enabled = item.optBoolean("enabled", true),
                            definitiveVehicleConfirmation = item.optBoolean("definitiveVehicleConfirmation", false)
                        )
                    )
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun setBluetoothVehicleProfiles(context: Context, profiles: List<BluetoothVehicleProfile>) {
        val array = JSONArray()
        // Addresses are normalised before duplicates are removed, so "aa:bb" and "AA:BB " count as
        // the same device and only the first of them is kept. The list order is otherwise
        // unchanged.
        profiles
            .map { it.copy(bluetoothAddress = it.bluetoothAddress.trim().uppercase()) }
            .distinctBy { it.bluetoothAddress }
            .filter { it.bluetoothAddress.isNotBlank() }
            .forEach { profile ->
                array.put(JSONObject().apply {
                    put("bluetoothAddress", profile.bluetoothAddress)
                    put("bluetoothName", profile.bluetoothName)
                    put("vehicleName", profile.vehicleName)
                    put("vehicleType", profile.vehicleType)
                    put("tripType", profile.tripType)
                    put("enabled", profile.enabled)
                    put("definitiveVehicleConfirmation", profile.definitiveVehicleConfirmation)
                })
            }
        // This replaces the whole stored array, so any profile left out of the list is deleted.
        prefs(context).edit().putString(KEY_BLUETOOTH_VEHICLE_PROFILES, array.toString()).apply()
    }

    fun setFunMode(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_FUN_MODE, enabled).apply()
    }

    fun isFunModeEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_FUN_MODE, false)

    fun setDebugEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_DEBUG_ENABLED, enabled).apply()
    }

    fun isDebugEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_DEBUG_ENABLED, false)

    fun setUiTheme(context: Context, value: String) {
        // The theme is stored without any check. getUiTheme returns "Dark" only when nothing is
        // stored.
        prefs(context).edit().putString(KEY_UI_THEME, value).apply()
    }

    fun getUiTheme(context: Context): String =
        prefs(context).getString(KEY_UI_THEME, DEFAULT_UI_THEME) ?: DEFAULT_UI_THEME

    /** Settings switches for optional automatic backups. */
    fun isAutoPreUpdateBackupEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_AUTO_PRE_UPDATE_BACKUP, true)

    fun setAutoPreUpdateBackupEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_PRE_UPDATE_BACKUP, enabled).apply()
    }

    /**
     * Keeping the previous automatic backup counts as on until it is explicitly set.
     */
    fun isKeepPreviousAutoBackupEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_KEEP_PREVIOUS_AUTO_BACKUP, true)

    fun setKeepPreviousAutoBackupEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_KEEP_PREVIOUS_AUTO_BACKUP, enabled).apply()
    }

    /**
     * Status, message and time are written in one edit so they stay in step. The time is the
     * wall-clock time in milliseconds when this call runs.
     */
    fun setLastUploadStatus(context: Context, status: String, message: String) {
        prefs(context).edit()
            .putString(KEY_LAST_UPLOAD_STATUS, status)
            .putString(KEY_LAST_UPLOAD_MESSAGE, message)
            .putLong(KEY_LAST_UPLOAD_TIME, System.currentTimeMillis())
            .apply()
    }

    /**
     * "Never" and "-" below are the values returned before any upload status has been saved.
     */
    fun getLastUploadStatus(context: Context): String =
        prefs(context).getString(KEY_LAST_UPLOAD_STATUS, "Never") ?: "Never"

    fun getLastUploadMessage(context: Context): String =
        prefs(context).getString(KEY_LAST_UPLOAD_MESSAGE, "-") ?: "-"

    /**
     * A return value of 0 means no upload time has been recorded.
     */
    fun getLastUploadTime(context: Context): Long =
        prefs(context).getLong(KEY_LAST_UPLOAD_TIME, 0L)
}
