/*
 * Handles the result of a status query for one sent report: success writes the new status into the
 * store and reloads the whole list for the UI, while failure only shows a toast.
 */
package dev.eltator.huaweitriplogger

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.MutableState

class DiagnosticStatusCallback(
    private val context: Context,
    private val item: DiagnosticSentReport,
    private val reports: MutableState<List<DiagnosticSentReport>>,
) : DiagnosticReportSender.StatusCallback {
    override fun onSuccess(status: String, updated: String?, note: String?) {
        DiagnosticSentReportStore.updateStatus(context, item.reportId, status, updated, note)
        // The list is read before posting, so the main thread receives an already loaded snapshot.
        val refreshed = DiagnosticSentReportStore.list(context)
        Handler(Looper.getMainLooper()).post {
            reports.value = refreshed
        }
    }

    override fun onFailure(message: String) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, "Status check failed: $message", Toast.LENGTH_LONG).show()
        }
    }
}
