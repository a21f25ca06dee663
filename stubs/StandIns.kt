package dev.eltator.huaweitriplogger

import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.rules.ExternalResource

/**
 * Stand-in for what the device gives the app and Robolectric lacks: installs the stubs/ parts
 * before MainActivity starts.
 */
class StandIns : ExternalResource() {
    override fun before() {
        // Robolectric does not run manifest providers, so WorkManager's startup provider never runs.
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
    }
}
