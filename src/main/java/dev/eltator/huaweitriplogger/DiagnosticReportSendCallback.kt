/*
 * Turns the outcome of sending a diagnostic report into UI state: on success the report text is
 * stored under its reference, and both outcomes clear the sending flag and set a result message.
 */
package dev.eltator.huaweitriplogger

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState

class DiagnosticReportSendCallback(
    private val context: Context,
    private val report: String,
    private val sendingReport: MutableState<Boolean>,
    private val sendResult: MutableState<String>,
) : DiagnosticReportSender.Callback {
    override fun onSuccess(reportId: String) {
        DiagnosticSentReportStore.save(context, reportId, report)
        // Compose state is updated on the main looper, whichever thread invoked the callback.
        Handler(Looper.getMainLooper()).post {
            sendingReport.value = false
            sendResult.value = "Report sent successfully.\n\nReference: $reportId"
        }
    }

    override fun onFailure(message: String) {
        Handler(Looper.getMainLooper()).post {
            sendingReport.value = false
            sendResult.value = "Report was not sent.\n\n$message"
        }
    }
}
