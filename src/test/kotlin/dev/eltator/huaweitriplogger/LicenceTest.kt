/*
 * Drives each Pro licence action from the Settings tab through runFromSettings, which checks that
 * no licence is shown before and after the button, that the expected refusal text appears, and
 * that LicenceStore holds no document afterwards. The activation test presses Activate once with
 * no claim code and once with a typed one, expecting a different refusal each time and nothing
 * stored.
 */
package dev.eltator.huaweitriplogger

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The licence service stand-in refuses every request, so each flow ends in its refusal. */
@RunWith(AndroidJUnit4::class)
class LicenceTest : AppTest() {
    private fun runFromSettings(button: String, refusal: String) {
        launchApp()
        compose.click("Settings")
        compose.shows("No Pro licence on this device.")
        compose.click(button)
        compose.shows(refusal)
        assertEquals(null, LicenceStore.rawDocument(app))
        compose.shows("No Pro licence on this device.")
    }

    @Test
    fun activationIsRefusedAndABlankCodeNeverLeavesTheDevice() {
        runFromSettings("Activate", "Claim code is required")
        // The field lies in the scrolling Settings column, so it is scrolled into view before
        // typing.
        compose.onNodeWithText("Claim code").performScrollTo().performTextInput("TL-CLAIM-0001")
        compose.click("Activate")
        compose.shows("Claim code was not accepted")
        assertEquals(null, LicenceStore.rawDocument(app))
    }

    @Test
    fun trialIsRefused() = runFromSettings("Start trial", "Pro trial is not available for this device")

    @Test
    fun recoveryIsRefused() = runFromSettings("Recover licence", "No recoverable licence was found for this device")

    @Test
    fun graceExtensionIsRefused() = runFromSettings("Extend grace", "Extra grace is not available for this licence")
}
