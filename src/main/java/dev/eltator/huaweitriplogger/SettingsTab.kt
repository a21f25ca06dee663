/*
 * Builds the Settings screen from sections. Each reads its current values from AppPrefs as the
 * initial values of the shared controls and writes each change straight back. The tracking,
 * display, background, vehicle and Traccar sections sit inside a key on settingsVersion, so a
 * restore recreates them with the stored values, while backup and licence keep their state. The
 * vehicle section keeps a list of Bluetooth profiles. It opens an edit form after a permission
 * request and saves by writing the whole list and reading it back.
 */
package dev.eltator.huaweitriplogger

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

/**
 * These strings are stored as they are. "mph" must match the check in Home's speed text, and any
 * other unit shows as km/h.
 */
private val UI_THEMES = listOf("Dark", "Light", "System")
private val SPEED_UNITS = listOf("mph", "kmh")

@Composable
internal fun SettingsTab(activity: MainActivity) {
    // A restore bumps the version, so these sections read the stored settings anew.
    key(activity.settingsVersion.intValue) {
        TrackingSection(activity)
        HorizontalDivider()
        DisplaySection(activity)
        HorizontalDivider()
        BackgroundSection(activity)
        HorizontalDivider()
        BluetoothVehiclesSection(activity)
        HorizontalDivider()
        TraccarSection(activity)
        HorizontalDivider()
    }
    // Outside the key, so a restore that bumps the version does not recreate this section or
    // cancel the scope that is running the restore.
    BackupSection(activity)
    HorizontalDivider()
    LicenceSection(activity)
}

@Composable
internal fun TrackingSection(activity: MainActivity) {
    SectionTitle("Tracking")
    SettingSwitch("Automatic tracking", AppPrefs.isAutomaticTrackingEnabled(activity)) {
        AppPrefs.setAutomaticTracking(activity, it)
    }
    SettingChoice("GPS sample interval (seconds)", AppPrefs.GPS_SAMPLE_OPTIONS, AppPrefs.getGpsSampleSeconds(activity)) {
        AppPrefs.setGpsSampleSeconds(activity, it)
    }
    // Text that does not parse, such as "" or "abc", is not stored. The field still shows it, and
    // the last valid value stays in the store.
    SettingField("Auto-start speed (km/h)", AppPrefs.getAutoStartSpeedKmh(activity).toString()) { text ->
        text.toFloatOrNull()?.let { AppPrefs.setAutoStartSpeedKmh(activity, it) }
    }
    SettingChoice("Default trip type", TRIP_TYPES, AppPrefs.getTripType(activity)) {
        AppPrefs.setTripType(activity, it)
        // The next trip type Home shows is reread from the store, because no service broadcast
        // reports this change.
        activity.refreshNextTripType()
    }
}

@Composable
private fun DisplaySection(activity: MainActivity) {
    SectionTitle("Display")
    SettingChoice("Speed unit", SPEED_UNITS, AppPrefs.getSpeedUnit(activity)) { AppPrefs.setSpeedUnit(activity, it) }
    SettingChoice(
        "Speed display style",
        listOf(AppPrefs.SPEED_DISPLAY_STANDARD, AppPrefs.SPEED_DISPLAY_CLASSIC_BLUE_RED),
        AppPrefs.getSpeedDisplayStyle(activity)
    ) { AppPrefs.setSpeedDisplayStyle(activity, it) }
    SettingChoice("Theme", UI_THEMES, AppPrefs.getUiTheme(activity)) {
        AppPrefs.setUiTheme(activity, it)
        // The activity state is updated too, so the new theme applies at once without a reload.
        activity.uiTheme.value = it
    }
    SettingSwitch("Fun mode", AppPrefs.isFunModeEnabled(activity)) { AppPrefs.setFunMode(activity, it) }
    SettingSwitch("Debug", AppPrefs.isDebugEnabled(activity)) { AppPrefs.setDebugEnabled(activity, it) }
}

@Composable
internal fun BackgroundSection(activity: MainActivity) {
    SectionTitle("Background reliability")
    Text(
        "TripLogger records in a foreground service. Allow location all the time and exclude " +
            "TripLogger from battery optimisation so that journeys are not cut short."
    )
    SettingSwitch("Show exit explanation", AppPrefs.isShowExitExplanationEnabled(activity)) {
        AppPrefs.setShowExitExplanation(activity, it)
    }
}

@Composable
private fun BluetoothVehiclesSection(activity: MainActivity) {
    SectionTitle("Bluetooth vehicles")
    // The list is read once and then replaced only by save, which reads the store back.
    var profiles by remember { mutableStateOf(AppPrefs.getBluetoothVehicleProfiles(activity)) }
    // null: no form open; -1: a new profile; otherwise the index of the profile being edited.
    var editing by remember { mutableStateOf<Int?>(null) }
    // The form opens once the user has answered the request to list paired devices, granted or not.
    var requested by remember { mutableStateOf<Int?>(null) }
    // The grant result is ignored. The form opens once the request is answered, and without the
    // permission it simply lists no paired devices.
    val bluetoothPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { editing = requested }
    // Recording the index first lets the permission callback know which form to open: -1 for a new
    // profile, otherwise a list position.
    val openForm = { index: Int -> requested = index; bluetoothPermission.launch(Manifest.permission.BLUETOOTH_CONNECT) }
    // Every change writes the whole list, reads it back so the screen shows what was stored, and
    // closes any open form.
    val save = { updated: List<AppPrefs.BluetoothVehicleProfile> ->
        AppPrefs.setBluetoothVehicleProfiles(activity, updated)
        profiles = AppPrefs.getBluetoothVehicleProfiles(activity)
        editing = null
    }
    profiles.forEachIndexed { index, profile ->
        Text(
            "${profile.vehicleName} (${profile.vehicleType}) - ${profile.bluetoothName} ${profile.bluetoothAddress}, " +
                "${profile.tripType}${if (profile.enabled) "" else ", disabled"}" +
                if (profile.definitiveVehicleConfirmation) ", definitive" else ""
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { openForm(index) }) { Text("Edit ${profile.vehicleName}") }
            // Removal is by position. For example, removing index 1 from [A, B, C] stores [A, C].
            OutlinedButton(onClick = { save(profiles.filterIndexed { i, _ -> i != index }) }) {
                Text("Remove ${profile.vehicleName}")
            }
        }
    }
    // Copied to a local so the null check smart-casts it.
    val index = editing
    if (index == null) {
        Button(onClick = { openForm(-1) }) { Text("Add vehicle") }
    } else {
        // Keying on the index discards the form's remembered fields when the user switches to
        // another profile while a form is open.
        key(index) {
            VehicleForm(activity, profiles.getOrNull(index), onCancel = { editing = null }) { profile ->
                save(if (index < 0) profiles + profile else profiles.mapIndexed { i, p -> if (i == index) profile else p })
            }
        }
    }
}

@Composable
private fun VehicleForm(
    activity: MainActivity,
    initial: AppPrefs.BluetoothVehicleProfile?,
    onCancel: () -> Unit,
    onSave: (AppPrefs.BluetoothVehicleProfile) -> Unit
) {
    // A new profile starts empty as a Car for Business trips, enabled and not definitive.
    var address by remember { mutableStateOf(initial?.bluetoothAddress.orEmpty()) }
    var deviceName by remember { mutableStateOf(initial?.bluetoothName.orEmpty()) }
    var vehicleName by remember { mutableStateOf(initial?.vehicleName.orEmpty()) }
    var vehicleType by remember { mutableStateOf(initial?.vehicleType ?: "Car") }
    var tripType by remember { mutableStateOf(initial?.tripType ?: "Business") }
    var enabled by remember { mutableStateOf(initial?.enabled ?: true) }
    var definitive by remember { mutableStateOf(initial?.definitiveVehicleConfirmation ?: false) }
    // Counts the paired devices picked, so that only a pick sets the two fields anew.
    var picked by remember { mutableIntStateOf(0) }

    // Below Android 12 the paired devices are read without a runtime check. From Android 12 they
    // are read only with BLUETOOTH_CONNECT granted; otherwise the set is empty and no chips show.
    val paired = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    ) {
        // A missing Bluetooth manager or adapter also gives an empty set.
        activity.getSystemService(BluetoothManager::class.java)?.adapter?.bondedDevices.orEmpty()
    } else {
        emptySet()
    }
    if (paired.isNotEmpty()) {
        Text("Paired devices")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            paired.forEach { device ->
                SuggestionChip(
                    onClick = { address = device.address; deviceName = device.name.orEmpty(); picked++ },
                    label = { Text(device.name ?: device.address) }
                )
            }
        }
    }
    // SettingField reads its initial value only once. Changing the key recreates these two fields,
    // so a pick (picked going from 0 to 1) shows the chosen address and name, while typing does
    // not reset them.
    key(picked) {
        SettingField("Device address", address) { address = it }
        SettingField("Device name", deviceName) { deviceName = it }
    }
    SettingField("Vehicle name", vehicleName) { vehicleName = it }
    SettingChoice("Vehicle type", listOf("Car", "Van", "Motorcycle", "Other"), vehicleType) { vehicleType = it }
    SettingChoice("Vehicle trip type", TRIP_TYPES, tripType) { tripType = it }
    SettingSwitch("Profile enabled", enabled) { enabled = it }
    SettingSwitch("Definitive vehicle confirmation", definitive) { definitive = it }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = {
            onSave(AppPrefs.BluetoothVehicleProfile(address, deviceName, vehicleName, vehicleType, tripType, enabled, definitive))
        }) { Text("Save vehicle") }
        OutlinedButton(onClick = onCancel) { Text("Cancel") }
    }
}
