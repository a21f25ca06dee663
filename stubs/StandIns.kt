/*
 * Work enqueued here runs at once on the calling thread, unlike WorkManager on a device, which
 * runs it in the background.
 */
package dev.eltator.huaweitriplogger

import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.security.Security
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric

/**
 * Installs the stand-ins of stubs/ before MainActivity starts: what the device gives the app and
 * Robolectric lacks, and local replacements for the servers the app reaches. The servers start
 * once and the app is pointed at them through the system properties it reads.
 */
class StandIns : ExternalResource() {
    companion object {
        val licenceService by lazy { LicenceServiceStandIn() }
        val diagnosticsService by lazy { DiagnosticsServiceStandIn() }
        val downloadSite by lazy { DownloadSiteStandIn() }
        val traccarServer by lazy { TraccarServerStandIn("admin", "secret") }
    }

    override fun before() {
        System.setProperty("triplogger.licence.url", licenceService.url)
        System.setProperty("triplogger.diagnostics.url", diagnosticsService.endpoint)
        System.setProperty("triplogger.downloads.url", downloadSite.url)
        diagnosticsService.refusing = false
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        // Robolectric does not run manifest providers, so WorkManager's startup provider never runs.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            ApplicationProvider.getApplicationContext(),
            Configuration.Builder().setExecutor(SynchronousExecutor()).setTaskExecutor(SynchronousExecutor()).build()
        )
    }
}
