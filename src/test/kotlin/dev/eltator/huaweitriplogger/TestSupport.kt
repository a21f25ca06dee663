/*
 * Shared harness for the app tests under Robolectric: AppTest applies StandIns before the Compose
 * rule and, after each test, closes every activity that launchApp recorded in a file-level list.
 * The ComposeTestRule helpers find text, scroll, click and wait up to ten seconds, and
 * ServiceDriver creates TrackingService once and feeds it the start intents the app sent, together
 * with simulated GPS fixes.
 */
package dev.eltator.huaweitriplogger

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

val app: Application get() = ApplicationProvider.getApplicationContext()

/** The stand-ins, Compose, and the screens a test opens, closed again after it. */
abstract class AppTest {
    // order = 0 makes this the outer rule, so it is set up before the Compose rule and torn down
    // after it.
    @get:Rule(order = 0)
    val standIns = StandIns()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @After
    fun close() = closeApp()
}

private val launched = mutableListOf<ActivityScenario<MainActivity>>()

/** Opens MainActivity as the launcher does, with setup already finished unless said otherwise. */
fun launchApp(setupCompleted: Boolean = true): ActivityScenario<MainActivity> {
    // The flag is only ever set here, never cleared, so passing false relies on it being unset
    // already.
    if (setupCompleted) AppPrefs.setSetupCompleted(app, true)
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
    return ActivityScenario.launch<MainActivity>(Intent.makeMainActivity(android.content.ComponentName(app, MainActivity::class.java)))
        .also { launched += it }
}

/** Closes what the test opened, so that no screen of it stays busy in the next test. */
fun closeApp() {
    launched.forEach { it.close() }
    launched.clear()
}

/** Answers the screen's last permission request as the user would, granting [granted]; returns what it asked for. */
fun MainActivity.answerPermissions(vararg granted: String): List<String> {
    val request = shadowOf(this).lastRequestedPermission
    shadowOf(app).grantPermissions(*granted)
    // Results use the platform codes, 0 for granted and -1 for denied: a request for two
    // permissions with only the first granted gives [0, -1].
    val results = request.requestedPermissions.map { if (it in granted) 0 else -1 }.toIntArray()
    onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
    return request.requestedPermissions.toList()
}

fun ComposeTestRule.click(text: String, substring: Boolean = false) {
    val node = onNodeWithText(text, substring = substring)
    // Dialogs do not scroll; everything else sits in a scrolling column.
    runCatching { node.performScrollTo() }
    node.performClick()
    waitForIdle()
}

fun ComposeTestRule.shows(text: String, substring: Boolean = true) {
    // Throws a timeout after ten seconds if no node carries the text; matching is by substring by
    // default here, unlike click.
    waitUntil(10_000) {
        onAllNodes(androidx.compose.ui.test.hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }
}

/** Waits for work that the app posts to the main thread, which Compose's own wait does not run. */
fun ComposeTestRule.waitOnMainLooper(condition: () -> Boolean) = waitUntil(10_000) {
    ShadowLooper.idleMainLooper()
    condition()
}

/** Plays the device's part for TrackingService: runs the commands the app sends it and feeds GPS fixes. */
class ServiceDriver {
    private var startId = 0
    /**
     * Built and created on first use, so TrackingService's onCreate runs only when a command is
     * first delivered or rewind reads the instance.
     */
    val controller: ServiceController<TrackingService> by lazy { Robolectric.buildService(TrackingService::class.java).create() }

    /** Delivers every service intent the app has started since the last call; returns their actions. */
    fun deliver(): List<String?> = generateSequence { shadowOf(app).nextStartedService }.toList().map { intent ->
        controller.withIntent(intent).startCommand(0, ++startId)
        ShadowLooper.idleMainLooper()
        intent.action
    }

    /**
     * Feeds one GPS fix after [waitMs]: the service reads the wall clock, which Robolectric does not
     * move, so time between fixes really passes.
     */
    fun fix(lat: Double, lon: Double, speedMps: Float, waitMs: Long = 0) {
        // The real sleep moves the wall clock the service reads; the looper then advances at least
        // one second of Robolectric time, so delayed main-thread work comes due.
        Thread.sleep(waitMs)
        ShadowLooper.idleMainLooper(maxOf(waitMs, 1_000), java.util.concurrent.TimeUnit.MILLISECONDS)
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            speed = speedMps
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        }
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).simulateLocation(location)
        ShadowLooper.idleMainLooper()
    }
}

/** Moves one of the running service's wall-clock stamps back by [ms], as if that time had passed. */
fun ServiceDriver.rewind(field: String, ms: Long) {
    // The field is found by name, so a wrong name throws NoSuchFieldException; rewinding by 60000
    // turns a stamp of 1000000 into 940000.
    val stamp = TrackingService::class.java.getDeclaredField(field).apply { isAccessible = true }
    stamp.setLong(controller.get(), stamp.getLong(controller.get()) - ms)
}
