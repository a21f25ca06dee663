/*
 * Tests the diagnostic report sent from the Help screen. A sent report is shown, stored with a
 * "TL-" reference and has its status checked; a refused report shows the server's error and stores
 * nothing.
 */
package dev.eltator.huaweitriplogger

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HelpTest : AppTest() {
    /**
     * Help is found by content description, because the top bar's icon button has no text.
     */
    private fun sendReport(description: String) {
        launchApp()
        compose.onNodeWithContentDescription("Help").performClick()
        compose.onNodeWithText("Problem description").performTextInput(description)
        compose.click("Send report")
    }

    @Test
    fun reportIsBuiltShownSentListedAndItsStatusChecked() {
        sendReport("GPS stops in tunnels")
        compose.shows("TRIPLOGGER ANONYMOUS DIAGNOSTIC REPORT")
        compose.waitOnMainLooper { DiagnosticSentReportStore.list(app).isNotEmpty() }
        compose.shows("Report sent successfully.\n\nReference: TL-")
        val sent = DiagnosticSentReportStore.list(app).single()
        compose.click("Check ${sent.reportId}")
        // Waits until the status check has written "received" into the stored record.
        compose.waitOnMainLooper { DiagnosticSentReportStore.list(app).single().status == "received" }
        compose.shows("${sent.reportId} - ")
        compose.shows("status: received")
    }

    @Test
    fun refusedReportShowsTheFailure() {
        // The diagnostics service in StandIns now refuses, which the app reports as HTTP 503.
        StandIns.diagnosticsService.refusing = true
        sendReport("Crash on start")
        compose.waitOnMainLooper { true }
        compose.shows("Report was not sent.\n\nServer returned HTTP 503")
        assertEquals(emptyList<DiagnosticSentReport>(), DiagnosticSentReportStore.list(app))
    }
}
