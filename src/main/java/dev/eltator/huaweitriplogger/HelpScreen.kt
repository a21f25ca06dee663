/*
 * Lets the user write a problem description, builds a diagnostic report from it and sends it
 * through DiagnosticReportSender. A callback holds the sending flag and the result text. The sent
 * reports come from DiagnosticSentReportStore and are listed, each with a button that checks its
 * status through a callback holding the list state.
 */
package dev.eltator.huaweitriplogger

import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth
import java.text.DateFormat
import java.util.Date

@Composable
internal fun HelpScreen(activity: MainActivity) {
    val description = remember { mutableStateOf("") }
    val report = remember { mutableStateOf("") }
    val sendingReport = remember { mutableStateOf(false) }
    val sendResult = remember { mutableStateOf("") }
    // The store is read once, at first composition. After that it is reread only by the effect
    // below, the Refresh button or the status callback.
    val reports = remember { mutableStateOf(DiagnosticSentReportStore.list(activity)) }
    // The send callback stores a sent report before it shows the result, so the list is read again then.
    LaunchedEffect(sendResult.value) { reports.value = DiagnosticSentReportStore.list(activity) }

    SectionTitle("Help and diagnostics")
    Text("Describe the problem, then send an anonymous diagnostic report. It holds no journeys or positions.")
    OutlinedTextField(
        value = description.value,
        onValueChange = { description.value = it },
        label = { Text("Problem description") },
        modifier = Modifier.fillMaxWidth()
    )
    // The report is built at press time and kept in state, so the text shown below is the same
    // text that was sent.
    Button(enabled = !sendingReport.value, onClick = {
        val built = DiagnosticReport.build(activity, description.value)
        report.value = built
        sendingReport.value = true
        sendResult.value = "Sending report..."
        DiagnosticReportSender.send(built, DiagnosticReportSendCallback(activity, built, sendingReport, sendResult))
    }) { Text("Send report") }
    if (sendResult.value.isNotEmpty()) Text(sendResult.value)
    if (report.value.isNotEmpty()) Text(report.value)

    SectionTitle("Sent reports")
    OutlinedButton(onClick = { reports.value = DiagnosticSentReportStore.list(activity) }) { Text("Refresh list") }
    if (reports.value.isEmpty()) Text("No reports sent yet.")
    // The update and note parts are added only when they are non-null. A report with neither shows
    // only its id, time and status.
    reports.value.forEach { item ->
        Text(
            "${item.reportId} - ${DateFormat.getDateTimeInstance().format(Date(item.sentAt))} - status: ${item.status}" +
                (item.updated?.let { ", updated $it" } ?: "") + (item.note?.let { ", note: $it" } ?: "")
        )
        // The callback receives the reports state, so a status answer can replace the shown list.
        OutlinedButton(onClick = {
            DiagnosticReportSender.checkStatus(item.reportId, DiagnosticStatusCallback(activity, item, reports))
        }) { Text("Check ${item.reportId}") }
    }
}
