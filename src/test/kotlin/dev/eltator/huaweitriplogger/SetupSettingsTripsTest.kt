/*
 * Exercises the first-run wizard, the Settings tab, Bluetooth vehicle profiles and the Trips tab
 * end to end: each test seeds AppPrefs or PointStore, opens MainActivity with launchApp, drives
 * the Compose screen and then reads the stores back to see what the screen wrote. The vehicle test
 * also starts TrackingService through ServiceDriver and sends broadcasts, a motion trigger and GPS
 * fixes by hand, idling the main looper so the app's receivers run before each check.
 */
package dev.eltator.huaweitriplogger

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor

@RunWith(AndroidJUnit4::class)
@Config(shadows = [SignificantMotionStandIn::class])
class SetupSettingsTripsTest : AppTest() {
    /**
     * performTextInput adds to whatever the field already holds, so the old value is cleared
     * first; the second lookup needs no scroll because the first one brought the field into view.
     */
    private fun type(label: String, text: String) {
        compose.onNodeWithText(label).performScrollTo().performTextClearance()
        compose.onNodeWithText(label).performTextInput(text)
    }

    @Test
    fun wizardWalksThroughEveryStepAndOpensTheTabs() {
        launchApp(setupCompleted = false)
        // Each pair is a step's title and a text expected on that step; Welcome is step 1, so the
        // six pairs are checked as steps 2 to 7, with index 0 giving "Setup 2 of 7".
        val steps = listOf(
            "Tracking" to "GPS sample interval (seconds)",
            "Background reliability" to "Show exit explanation",
            "Traccar" to "Upload server URL",
            "Export & backup" to "Create backup",
            "Licence" to "Claim code",
            "Review" to "Finish"
        )
        compose.shows("Welcome")
        steps.forEachIndexed { index, (title, content) ->
            compose.click("Next")
            compose.shows("Setup ${index + 2} of 7")
            compose.onAllNodesWithText(title).assertCountEquals(1)
            compose.shows(content)
        }
        // Pressing Next through every step leaves setup unfinished; only Finish sets the flag,
        // after which the Home tab shows the stopped service.
        assertFalse(AppPrefs.isSetupCompleted(app))
        compose.click("Finish")
        assertTrue(AppPrefs.isSetupCompleted(app))
        compose.shows("Tracking service stopped")
    }

    @Test
    fun settingsAreStoredAndApplyOnHome() {
        AppPrefs.resetNextTripType(app) // as the last journey left it
        launchApp()
        compose.click("Settings")
        // Several nodes read 30, so the first one is taken as the GPS interval choice, which the
        // getGpsSampleSeconds check then confirms.
        compose.onAllNodesWithText("30").onFirst().performScrollTo().performClick()
        type("Auto-start speed (km/h)", "12")
        compose.click("kmh")
        compose.click("classic_blue_red")
        compose.click("Commute")
        compose.click("Light")
        compose.click("Fun mode")
        compose.click("Debug")
        compose.click("Show exit explanation")
        assertEquals(30, AppPrefs.getGpsSampleSeconds(app))
        assertEquals(12f, AppPrefs.getAutoStartSpeedKmh(app))
        assertEquals("kmh", AppPrefs.getSpeedUnit(app))
        assertEquals(AppPrefs.SPEED_DISPLAY_CLASSIC_BLUE_RED, AppPrefs.getSpeedDisplayStyle(app))
        assertEquals("Commute", AppPrefs.getTripType(app))
        assertEquals("Light", AppPrefs.getUiTheme(app))
        assertTrue(AppPrefs.isFunModeEnabled(app))
        assertTrue(AppPrefs.isDebugEnabled(app))
        assertFalse(AppPrefs.isShowExitExplanationEnabled(app))

        compose.click("Home")
        compose.onNodeWithText("Commute").assertIsSelected()
        assertEquals("Commute", AppPrefs.getNextTripType(app))
        // The speed comes as a string extra; idling the main looper runs the app's receiver before
        // the text is checked, and with kmh chosen above, 36.0 is shown as 36.0 km/h.
        app.sendBroadcast(Intent(TrackingService.ACTION_GPS_UPDATE).setPackage(app.packageName).putExtra("speedKmh", "36.0"))
        ShadowLooper.idleMainLooper()
        compose.shows("Speed: 36.0 km/h")
    }

    @Test
    fun bluetoothVehiclesAreAddedEditedAndRemoved() {
        // A bonded device named Polo Kit exists before launch, so the vehicle editor can offer it
        // when the profile is edited later.
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        val paired = adapter.getRemoteDevice("11:22:33:44:55:66")
        shadowOf(paired).setName("Polo Kit")
        shadowOf(adapter).setBondedDevices(setOf(paired))
        lateinit var activity: MainActivity
        launchApp().onActivity { activity = it }
        compose.click("Settings")
        compose.click("Add vehicle")
        // Adding a vehicle must have requested BLUETOOTH_CONNECT and nothing else; answering
        // grants it as the user would.
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT), activity.answerPermissions(Manifest.permission.BLUETOOTH_CONNECT))
        type("Device address", "aa:bb")
        // The address is typed in two parts into the same field and is stored uppercased, as the
        // saved profile shows.
        compose.onNodeWithText("Device address").performTextInput(":cc:dd:ee:ff")
        type("Device name", "Car Kit")
        type("Vehicle name", "Golf")
        compose.click("Van")
        compose.onAllNodesWithText("Business").onLast().performScrollTo().performClick()
        compose.click("Definitive vehicle confirmation")
        compose.click("Save vehicle")
        assertEquals(
            listOf(AppPrefs.BluetoothVehicleProfile("AA:BB:CC:DD:EE:FF", "Car Kit", "Golf", "Van", "Business", true, true)),
            AppPrefs.getBluetoothVehicleProfiles(app)
        )
        compose.click("Edit Golf")
        // Choosing the paired Polo Kit replaces the typed address and device name with the bonded
        // device's, as the check below shows.
        compose.click("Polo Kit")
        type("Vehicle name", "Polo")
        compose.click("Save vehicle")
        val edited = AppPrefs.getBluetoothVehicleProfiles(app).single()
        assertEquals(listOf("11:22:33:44:55:66", "Polo Kit", "Polo"), listOf(edited.bluetoothAddress, edited.bluetoothName, edited.vehicleName))
        compose.click("Remove Polo")
        assertEquals(emptyList<AppPrefs.BluetoothVehicleProfile>(), AppPrefs.getBluetoothVehicleProfiles(app))
    }

    @Test
    fun connectedVehicleSetsTheNextAndTheJourneysTripType() {
        val address = "AA:BB:CC:DD:EE:FF"
        AppPrefs.setBluetoothVehicleProfiles(
            app, listOf(AppPrefs.BluetoothVehicleProfile(address, "Car Kit", "Golf", "Car", "Business", true, true))
        )
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // A significant-motion sensor is registered so that SignificantMotionStandIn has one to
        // trigger later in this test.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_SIGNIFICANT_MOTION))
        val service = ServiceDriver()
        launchApp()
        compose.click("Start")
        service.deliver()

        val device = app.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice(address)
        // An ACL connection from the stored address makes the app take the profile's Business type
        // as the next trip type, with Bluetooth recorded as its source.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        ShadowLooper.idleMainLooper()
        assertEquals("Business", AppPrefs.getNextTripType(app))
        assertEquals(AppPrefs.NEXT_TRIP_SOURCE_BLUETOOTH, AppPrefs.getNextTripTypeSource(app))
        compose.onNodeWithText("Business").assertIsSelected()

        // The motion trigger and two fixes five seconds apart leave an active journey, which must
        // carry the type that Bluetooth chose.
        SignificantMotionStandIn.trigger()
        service.fix(51.4462, 0.2161, 5f)
        service.fix(51.4470, 0.2170, 5f, waitMs = 5_000)
        assertEquals("Business", PointStore(app).getTripType(PointStore(app).getActiveTripId()!!))
    }

    @Test
    fun tripsTabListsJourneysWithDistanceTypeAndMileage() {
        val store = PointStore(app)
        val start = System.currentTimeMillis() - 3_600_000L
        val trip = store.getOrStartTrip(start, "Business").tripId
        // Three fixes 0.0009 degrees of latitude apart, about 100 m each, give the 0.20 km the
        // Trips tab shows; all of them lie in the hour before now.
        listOf(51.4462, 51.4471, 51.4480).forEachIndexed { index, lat ->
            store.insertLocation(Location("gps").apply {
                latitude = lat; longitude = 0.2161; time = start + index * 15_000L; speed = 7f; accuracy = 4f
            }, trip)
        }
        store.endTrip(trip, start + 600_000L)
        launchApp()
        compose.click("Trips")
        compose.shows("Completed journeys: 1")
        compose.shows("- Business, 0.20 km")
        compose.shows("Mileage: 0.20 km (Personal 0.00, Business 0.20, Commute 0.00, Unclassified 0.00)")
        compose.shows("Reliable local mileage: 0.20 km")
    }
}
