/*
 * Tests the backup features through the Settings tab: a verified backup, refusal during an active
 * journey, a restore of data and preferences, rejection of a bad file, and the automatic backup
 * taken before a developer update. Each test seeds one finished journey with five points and
 * answers the document picker by hand. Results are read from the screen, toasts, WorkManager and
 * MediaStore.
 */
package dev.eltator.huaweitriplogger

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class BackupTest : AppTest() {
    private lateinit var activity: MainActivity

    /**
     * SeedBackupTestActivity writes one completed journey with five GPS points, which is where the
     * "1 journeys, 5 GPS points" figures below come from.
     */
    private fun openSettingsWithSeededJourney() {
        Robolectric.buildActivity(SeedBackupTestActivity::class.java).setup()
        launchApp().onActivity { activity = it }
        compose.click("Settings")
    }

    /** Answers the document picker the app opened with [file]. */
    private fun pick(file: File) {
        // Robolectric records the activity started for a result instead of showing a picker.
        // receiveResult returns RESULT_OK with the file's URI, as if the user had chosen it.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun createBackup(file: File) {
        compose.click("Create backup")
        pick(file)
    }

    @Test
    fun createBackupVerifiesTheWrittenFileAndRefusesDuringAJourney() {
        openSettingsWithSeededJourney()
        val file = File(app.cacheDir, "backup.tlb")
        createBackup(file)
        compose.shows("Backup verified: 1 journeys, 5 GPS points.")
        assertEquals(5L, TripLoggerBackup.verify(app, Uri.fromFile(file)).pointCount)

        // An active journey now exists, so the second backup must be refused.
        PointStore(app).getOrStartTrip(System.currentTimeMillis(), "Personal")
        createBackup(File(app.cacheDir, "second.tlb"))
        compose.shows("Finish the active journey before creating a backup.")
    }

    @Test
    fun backupResumesTheUploadWorkThatItStopped() {
        // With tracking on, the backup pauses the service, which the ACTION_PAUSE_FOR_BACKUP
        // delivery checks. Afterwards the periodic upload work must be enqueued again.
        AppPrefs.setTrackingEnabled(app, true)
        openSettingsWithSeededJourney()
        createBackup(File(app.cacheDir, "backup.tlb"))
        val service = ServiceDriver()
        compose.waitUntil(5_000) { shadowOf(app).peekNextStartedService() != null }
        assertEquals(listOf(TrackingService.ACTION_PAUSE_FOR_BACKUP), service.deliver())
        compose.shows("Backup verified: 1 journeys, 5 GPS points.")
        val periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork("upload-worker-periodic").get()
        assertEquals(WorkInfo.State.ENQUEUED, periodic.single().state)
    }

    @Test
    fun restoreVerifiesStagesAndRestoresABackupAndRefusesAnInvalidFile() {
        // kmh is set before the backup, and mph and Light after the database is dropped. Seeing
        // kmh and Dark after the restore therefore shows both preferences came from the backup.
        AppPrefs.setSpeedUnit(app, "kmh")
        openSettingsWithSeededJourney()
        val file = File(app.cacheDir, "backup.tlb")
        createBackup(file)
        compose.shows("Backup verified")
        app.deleteDatabase("trip_logger.db")
        assertEquals(0, PointStore(app).completedTripCount())
        compose.click("mph")
        compose.click("Light")

        compose.click("Restore backup")
        pick(file)
        compose.shows("The backup holds 1 journeys and 5 GPS points.")
        compose.click("Restore now")
        compose.shows("Restore verified: 1 journeys, 5 GPS points.")
        assertEquals(1, PointStore(app).completedTripCount())
        compose.onNodeWithText("kmh").assertIsSelected()
        assertEquals("Dark", activity.uiTheme.value)

        val invalid = File(app.cacheDir, "invalid.tlb").apply { writeText("not a backup") }
        compose.click("Restore backup")
        pick(invalid)
        compose.shows("Restore failed: ")
    }

    /** Asks for an update and returns the address of the build that the app then opened. */
    private fun checkForUpdate(): Uri {
        compose.click("Check for developer update")
        compose.waitOnMainLooper { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity.data!!
    }

    /**
     * Collects the first column of every row in Downloads, one entry per automatic backup present.
     */
    private fun automaticBackups(): List<Long> =
        app.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use {
            generateSequence { if (it.moveToNext()) it.getLong(0) else null }.toList()
        }

    @Test
    fun developerUpdateCheckBacksUpBeforeOpeningANewerBuildAsTheSwitchesSay() {
        openSettingsWithSeededJourney()
        val site = StandIns.downloadSite
        // An answer with versionCode 1 is reported as up to date; versionCode 2 below makes the
        // app back up and then open the apk.
        site.files["developer/latest.json"] = """{"version":"1.0","versionCode":1,"apk":"developer/app.apk"}""".toByteArray()
        compose.click("Check for developer update")
        compose.waitOnMainLooper { ShadowToast.getTextOfLatestToast() == "Developer build is up to date." }

        site.files["developer/latest.json"] = """{"version":"1.1","versionCode":2,"apk":"developer/app.apk"}""".toByteArray()
        assertEquals(Uri.parse("${site.url}/developer/app.apk"), checkForUpdate())
        assertEquals("Pre-update backup verified: 1 journeys, 5 GPS points.", ShadowToast.getTextOfLatestToast())
        // With the switches as first shown, each check adds a backup and keeps the earlier ones
        // (1, then 1 and 2). After "Keep previous automatic backup" is clicked, the next check
        // leaves only the new one, 3.
        assertEquals(listOf(1L), automaticBackups())

        checkForUpdate()
        assertEquals(listOf(1L, 2L), automaticBackups())
        compose.click("Keep previous automatic backup")
        checkForUpdate()
        assertEquals(listOf(3L), automaticBackups())

        // With automatic backups switched off, a check adds no backup and shows no toast.
        compose.click("Automatic pre-update backup")
        val toasts = ShadowToast.shownToastCount()
        checkForUpdate()
        assertEquals(listOf(3L), automaticBackups())
        assertEquals(toasts, ShadowToast.shownToastCount())
    }
}
