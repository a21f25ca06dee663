/*
 * Holds a sent diagnostic report and its last known server status.
 */
package dev.eltator.huaweitriplogger

data class DiagnosticSentReport(
    val reportId: String,
    val sentAt: Long,
    val report: String,
    val status: String,
    val updated: String?,
    val note: String?
)
