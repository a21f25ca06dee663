/*
 * Checks the app's Traccar features against the local server in StandIns.traccarServer: seedServer
 * uploads three fixes through TraccarUploader and points the API settings at that server. Each
 * test then drives Settings or Home and checks the text shown and what PointStore or AppPrefs now
 * hold. The upload test runs the real queued WorkManager job through its test driver.
 */
package dev.eltator.huaweitriplogger

import android.location.Location
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TraccarTest : AppTest() {
    private val traccar = StandIns.traccarServer
    /**
     * Read once per test instance, so the fixes, the device name and the local points share one
     * time base.
     */
    private val now = System.currentTimeMillis()
    private val deviceName = "device-$now"
    /**
     * Fixes at now minus 30, 20 and 10 minutes, 0.0009 degrees of latitude apart, so about 200 m
     * in all, which the Distance test expects to see as 0.20 km.
     */
    private val serverFixes = listOf(51.4462, 51.4471, 51.4480).mapIndexed { index, lat ->
        StoredPoint(0, 0, now - (30 - index * 10) * 60_000L, lat, 0.2161, 10f, 90f, 20.0, 4f)
    }

    /** Reports [serverFixes] to the stand-in as the app's uploader does, and points the API settings at it. */
    private fun seedServer(): Int {
        serverFixes.forEach { TraccarUploader().uploadPoint(traccar.url, deviceName, it) }
        // The device id exists only once the uploads have reached the server, so it is looked up
        // after seeding.
        val id = traccar.deviceId(deviceName)!!
        AppPrefs.setApiUrl(app, traccar.url + "/")
        AppPrefs.setApiUsername(app, "admin")
        AppPrefs.setApiPassword(app, "secret")
        AppPrefs.setApiDeviceId(app, id.toString())
        return id
    }

    private fun openSettings() {
        launchApp()
        compose.click("Settings")
    }

    @Test
    fun pendingPointsAreUploadedWhenTheServiceSchedulesIt() {
        AppPrefs.setAutomaticTracking(app, false)
        AppPrefs.setTraccarEnabled(app, true)
        AppPrefs.setServerUrl(app, traccar.url)
        val service = ServiceDriver()
        launchApp()
        compose.click("Start")
        service.deliver()
        service.fix(51.4462, 0.2161, 10f)
        // single() requires exactly one unique work entry under that name after the fix.
        val upload = WorkManager.getInstance(app).getWorkInfosForUniqueWork("upload-worker-now").get().single()
        // Marking the job's constraints met lets WorkManager run it at once.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(upload.id)
        compose.waitUntil(10_000) { WorkManager.getInstance(app).getWorkInfoById(upload.id).get()!!.state.isFinished }
        assertEquals("OK", AppPrefs.getLastUploadStatus(app))
        assertNotNull(traccar.deviceId(AppPrefs.getDeviceId(app)))
        compose.click("Trips")
        compose.click("Home")
        compose.shows("Last upload: OK - Uploaded 1 point(s)")
    }

    @Test
    fun connectionTestChecksTheLoginAndTheDevice() {
        seedServer()
        // Seeding stores the right password; overwriting it makes the first connection test give
        // 401 until the field is corrected on screen.
        AppPrefs.setApiPassword(app, "wrong")
        openSettings()
        compose.click("Test connection")
        compose.shows("API authentication failed (HTTP 401)")
        compose.onNodeWithText("API password").performScrollTo().performTextClearance()
        compose.onNodeWithText("API password").performTextInput("secret")
        compose.click("Test connection")
        compose.shows("API authenticated and device found.")
        assertEquals("secret", AppPrefs.getApiPassword(app))
    }

    @Test
    fun distanceAndRouteCoverTheChosenPeriod() {
        seedServer()
        openSettings()
        compose.click("Distance")
        compose.shows("Traccar distance: 0.20 km")
        compose.click("Route")
        compose.shows("Route: 3 points")
        // Each route line ends with two spaces followed by lat, lon, so the text after the last
        // double space and before the comma is the latitude, listed in server order.
        val listed = compose.onAllNodes(hasText("0.2161", substring = true)).fetchSemanticsNodes()
            .map { node -> node.config[SemanticsProperties.Text].joinToString { it.text } }
        assertEquals(serverFixes.map { it.lat.toString() }, listed.map { it.substringAfterLast("  ").substringBefore(",") })
    }

    @Test
    fun restoreFromTraccarStoresTheServersPoints() {
        seedServer()
        openSettings()
        compose.click("Restore from Traccar")
        compose.shows("Restored from Traccar: 1 journeys, 3 points, 0 duplicates skipped.")
        assertEquals(3, PointStore(app).getPointsForSync(0, Long.MAX_VALUE).size)
    }

    @Test
    fun twoWaySyncDownloadsMissingPointsAndMarksSharedOnes() {
        seedServer()
        val store = PointStore(app)
        val trip = store.getOrStartTrip(now - 3_600_000L, "Personal").tripId
        // One local point matches the first server fix in place and time, while the other, at 51.5
        // fifty minutes ago, is local only: 2 local, 1 shared, 2 to download, 1 to upload.
        val shared = serverFixes.first()
        listOf(shared.lat to shared.timestamp, 51.5 to now - 50 * 60_000L).forEach { (lat, time) ->
            store.insertLocation(Location("gps").apply { latitude = lat; longitude = 0.2161; this.time = time }, trip)
        }
        store.endTrip(trip, now - 5 * 60_000L, discardNoise = false)
        openSettings()
        compose.click("Build sync plan")
        compose.shows("Sync plan: 2 local, 3 on server, 1 already present, 2 to download, 1 to upload.")
        // Recorded after the plan, and then a period chosen that holds it: Apply keeps to its plan.
        store.insertLocation(Location("gps").apply { latitude = 51.6; longitude = 0.2161; time = System.currentTimeMillis() }, 0L)
        Thread.sleep(2)
        compose.click("Last 7 days")
        compose.click("Apply sync plan")
        compose.shows("Sync applied: 2 points downloaded, 1 local points marked as uploaded.")
        // The pending points are the local-only one and the one added after the plan; 3 local
        // points plus 2 downloaded make 5.
        assertEquals(2, store.pendingCount())
        assertEquals(5, store.getPointsForSync(0, Long.MAX_VALUE).size)
    }
}
