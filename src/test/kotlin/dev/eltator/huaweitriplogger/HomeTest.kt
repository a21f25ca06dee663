/*
 * Tests the Home tab and the tracking service behind it. Covered are manual and automatic
 * journeys, trip types, Exit, permissions, restart on boot, power events, the watchdogs that
 * recover a silent GPS, and the reset and seed activities. ServiceDriver delivers the intents the
 * app sent to TrackingService, feeds it fixes and moves named timestamps into the past. Each test
 * then checks the actions delivered and what PointStore, AppPrefs or JourneyDetectionState hold.
 */
package dev.eltator.huaweitriplogger

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.widget.TextView
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor

@RunWith(AndroidJUnit4::class)
@Config(shadows = [SignificantMotionStandIn::class])
class HomeTest : AppTest() {
    private val service = ServiceDriver()
    private val store by lazy { PointStore(app) }

    /**
     * With automatic tracking off, Start skips the dormant motion detection that the automatic
     * test exercises. The 5-second sample interval matches the 5,000 ms gap between the test
     * fixes.
     */
    private fun startManualJourney() {
        AppPrefs.setAutomaticTracking(app, false)
        AppPrefs.setGpsSampleSeconds(app, 5)
        launchApp()
        compose.click("Start")
        assertEquals(listOf(TrackingService.ACTION_START), service.deliver())
    }

    @Test
    fun manualJourneyRecordsFixesUntilStopped() {
        startManualJourney()
        compose.shows("Beta: ${BetaPolicy.state()}, expires")
        service.fix(51.4462, 0.2161, 10f)
        service.fix(51.4470, 0.2170, 10f, waitMs = 5_000)
        compose.shows("Latitude: 51.447000")
        // Matches the 10 m/s given with each fix: 10 × 2.23694 ≈ 22.37, shown to one decimal.
        compose.shows("Speed: 22.4 mph")
        compose.shows("Trip #1: Personal")
        assertEquals(1L, store.getActiveTripId())
        compose.click("Stop")
        assertEquals(listOf(TrackingService.ACTION_STOP), service.deliver())
        assertEquals(null, store.getActiveTripId())
        assertEquals(1, store.completedTripCount())
        // A window from 0 to Long.MAX_VALUE takes every point, so this counts both fixes.
        assertEquals(2, store.getPointsForSync(0, Long.MAX_VALUE).size)
        compose.shows("Tracking service stopped")
    }

    @Test
    fun automaticJourneyStartsOnMotionAndSpeedAndEndsOnInactivity() {
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // With a significant-motion sensor present the service waits dormant, and
        // SignificantMotionStandIn.trigger fires it by hand.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_SIGNIFICANT_MOTION))
        launchApp()
        compose.click("Start")
        service.deliver()
        assertEquals(JourneyDetectionState.State.DORMANT, JourneyDetectionState.get(app))
        compose.shows("Last fix: dormant")

        SignificantMotionStandIn.trigger()
        assertEquals(JourneyDetectionState.State.CANDIDATE, JourneyDetectionState.get(app))
        service.fix(51.4462, 0.2161, 5f)
        // Two fixes at 5 m/s, 5 seconds apart, take the detector from CANDIDATE to TRACKING and
        // open a journey.
        service.fix(51.4470, 0.2170, 5f, waitMs = 5_000)
        assertEquals(JourneyDetectionState.State.TRACKING, JourneyDetectionState.get(app))
        val tripId = store.getActiveTripId()!!

        // Moving the last vehicle motion six minutes back makes the next fix, at 0 m/s, end the
        // journey.
        service.rewind("lastVehicleMotionTime", 6 * 60_000L)
        service.fix(51.4470, 0.2170, 0f)
        assertEquals(null, store.getActiveTripId())
        assertEquals(JourneyDetectionState.State.DORMANT, JourneyDetectionState.get(app))
        assertTrue(tripId > 0)
    }

    @Test
    fun tripTypesForTheNextAndTheActiveJourney() {
        AppPrefs.setAutomaticTracking(app, false)
        launchApp()
        // Chosen before Start, the type is stored as the next trip type and given to the journey
        // that the first fix opens.
        compose.click("Business")
        assertEquals("Business", AppPrefs.getNextTripType(app))
        compose.click("Start")
        service.deliver()
        service.fix(51.4462, 0.2161, 10f)
        compose.shows("Trip #1: Business")
        // During a journey the type goes to the service as ACTION_SET_ACTIVE_TRIP_TYPE, which
        // rewrites trip 1's stored type.
        compose.click("Journey: Commute")
        assertEquals(listOf(TrackingService.ACTION_SET_ACTIVE_TRIP_TYPE), service.deliver())
        assertEquals("Commute", store.getTripType(1))
        compose.shows("Trip #1: Commute")
    }

    @Test
    fun exitStopsTrackingUntilTheLauncherOpensTheAppAgain() {
        val scenario = launchApp()
        compose.click("Exit")
        compose.shows("Exit ends any journey")
        compose.click("Exit now")
        assertEquals(listOf(TrackingService.ACTION_EXIT), service.deliver())
        assertTrue(AppPrefs.isExplicitlyExited(app))
        assertFalse(AppPrefs.isTrackingEnabled(app))
        // Closing and launching again acts as the launcher opening the app, which clears the
        // exited flag.
        scenario.close()
        launchApp()
        assertFalse(AppPrefs.isExplicitlyExited(app))
    }

    @Test
    fun startAsksForLocationAndNotificationsAndTracksWithoutNotifications() {
        AppPrefs.setAutomaticTracking(app, false)
        lateinit var activity: MainActivity
        launchApp().onActivity { activity = it }
        // Both permissions are denied and only fine location is answered; the asked list shows
        // both were requested, and tracking starts without the notification permission.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        compose.click("Start")
        val asked = activity.answerPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS), asked)
        compose.shows("Tracking started.")
        assertEquals(listOf(TrackingService.ACTION_START), service.deliver())
    }

    @Test
    fun bootRestartsTrackingAndTheRunningServiceRecordsPowerEvents() {
        AppPrefs.setTrackingEnabled(app, true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(TrackingService.ACTION_START), service.deliver())

        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        ShadowLooper.idleMainLooper()
        assertTrue(JourneyEvidence.snapshot(app).powerConnected)
        // With the service destroyed, the disconnect broadcast leaves powerConnected true, so the
        // earlier event was recorded by the running service.
        service.controller.destroy()
        app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        ShadowLooper.idleMainLooper()
        assertTrue(JourneyEvidence.snapshot(app).powerConnected)

        // Once the user has exited, a boot starts no service.
        AppPrefs.setExplicitlyExited(app, true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        ShadowLooper.idleMainLooper()
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun watchdogRaisesItsAlarmAndRecoversAStaleGps() {
        startManualJourney()
        service.fix(51.4462, 0.2161, 10f)
        // A last location callback four minutes old makes the GPS look stale, and
        // setPeriodDelayMet runs the watchdog's periodic work at once.
        app.getSharedPreferences("tracking_health", Context.MODE_PRIVATE).edit()
            .putLong("last_location_callback", System.currentTimeMillis() - 4 * 60_000L).commit()
        val watchdog = WorkManager.getInstance(app).getWorkInfosForUniqueWork("tracking-watchdog").get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(watchdog.id)
        val notifications = app.getSystemService(NotificationManager::class.java)
        assertTrue(shadowOf(notifications).allNotifications.any {
            it.extras.getString("android.title") == "TRACKING INTERRUPTED"
        })
        assertEquals(listOf(TrackingService.ACTION_RECOVER_LOCATION), service.deliver())
        assertTrue(DiagnosticLog.readCompleteReportLog(app).contains("Location provider recovery succeeded"))
    }

    @Test
    fun fastWatchdogRecoversWhenThePhoneMovesButGpsIsSilent() {
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)
        startManualJourney()
        service.fix(51.4462, 0.2161, 10f)
        // The last fix came two minutes ago; since then only the accelerometer saw motion.
        service.rewind("lastLocationCallbackTime", 2 * 60_000L)
        service.rewind("lastConfirmedVehicleMotionTime", 2 * 60_000L)
        // A reading of (0, 0, 12) has a magnitude of 12 m/s², above gravity's 9.81, so the phone
        // appears to move.
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(0f, 0f, 12f)).build()
        )
        // Runs the main-looper tasks due within the next 30 seconds.
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(DiagnosticLog.readCompleteReportLog(app).contains("Location provider recovery started"))
    }

    @Test
    fun resetActivityBringsBackTheWizardAndSeedActivityCreatesAJourney() {
        AppPrefs.setSetupCompleted(app, true)
        // ResetSetupActivity clears the stored setup flag, so the next launch opens the wizard at
        // its first step.
        Robolectric.buildActivity(ResetSetupActivity::class.java).setup()
        launchApp(setupCompleted = false)
        compose.shows("Setup 1 of 7")

        // The seed activity writes one finished journey with five points and reports it in a
        // TextView, which the test reads from the content view.
        val seed = Robolectric.buildActivity(SeedBackupTestActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val label = seed.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        assertTrue(label.text.startsWith("TEST JOURNEY CREATED"))
        assertEquals(1, store.completedTripCount())
        assertEquals(5, store.getPointsForSync(0, Long.MAX_VALUE).size)
    }
}
