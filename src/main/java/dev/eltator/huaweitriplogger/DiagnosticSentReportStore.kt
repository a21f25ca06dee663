/*
 * Keeps sent diagnostic reports as one JSON file per report id in a private app directory, writing
 * each through a temporary file that is then renamed. save stores a new record with status "sent"
 * and then prunes the directory. updateStatus rewrites the status fields of an existing record,
 * and list reads the records back, newest first. save and updateStatus are synchronized on the
 * object, but list reads the directory without that lock.
 */
package dev.eltator.huaweitriplogger

import android.content.Context
import java.io.File
import org.json.JSONObject

object DiagnosticSentReportStore {
    private const val DIR_NAME = "diagnostic-sent-reports"
    private const val MAX_REPORTS = 20

    private fun directory(context: Context): File =
        File(context.applicationContext.filesDir, DIR_NAME).apply { mkdirs() }

    /**
     * Rejects any id whose file would not sit directly in the directory. For example, "../x"
     * resolves outside it and "a/b" resolves to a subdirectory, and both throw
     * IllegalArgumentException.
     */
    private fun file(context: Context, reportId: String): File {
        val dir = directory(context)
        val target = File(dir, "$reportId.json")
        if (target.canonicalFile.parentFile != dir.canonicalFile) {
            throw IllegalArgumentException("Invalid diagnostic report id")
        }
        return target
    }

    @Synchronized
    fun save(context: Context, reportId: String, report: String) {
        val target = file(context, reportId)
        val record = JSONObject()
            .put("reportId", reportId)
            .put("sentAt", System.currentTimeMillis())
            .put("report", report)
            .put("status", "sent")
            .put("updated", JSONObject.NULL)
            .put("note", JSONObject.NULL)
        // Write to a temporary file first, then rename over the target
        val temporary = File(target.parentFile, ".${target.name}.tmp")
        temporary.writeText(record.toString(), Charsets.UTF_8)
        // renameTo reports failure by returning false rather than throwing; in that case the
        // temporary file is left in place.
        if (!temporary.renameTo(target)) {
            throw IllegalStateException("Unable to store diagnostic report")
        }
        // Keeps the 20 most recently modified TL- files. Because updateStatus rewrites files, a
        // recently updated old report counts as recent here.
        prune(context)
    }

    @Synchronized
    fun updateStatus(
        context: Context,
        reportId: String,
        status: String,
        updated: String?,
        note: String?
    ) {
        val target = file(context, reportId)
        // An unknown or already pruned id is ignored without error.
        if (!target.isFile) return
        val record = JSONObject(target.readText(Charsets.UTF_8))
        record.put("status", status)
        // JSONObject.NULL is stored explicitly because org.json removes the key when put is given
        // null, and the record should keep every field.
        if (updated == null) record.put("updated", JSONObject.NULL)
        else record.put("updated", updated)
        if (note == null) record.put("note", JSONObject.NULL)
        else record.put("note", note)
        val temporary = File(target.parentFile, ".${target.name}.tmp")
        temporary.writeText(record.toString(), Charsets.UTF_8)
        if (!temporary.renameTo(target)) {
            throw IllegalStateException("Unable to update diagnostic report")
        }
    }

    fun list(context: Context): List<DiagnosticSentReport> {
        return directory(context).listFiles()
            .orEmpty()
            .filter { it.isFile && it.name.startsWith("TL-") && it.name.endsWith(".json") }
            .mapNotNull { file ->
                try {
                    val record = JSONObject(file.readText(Charsets.UTF_8))
                    DiagnosticSentReport(
                        reportId = record.getString("reportId"),
                        sentAt = record.getLong("sentAt"),
                        report = record.getString("report"),
                        status = record.optString("status", "sent"),
                        updated = if (record.isNull("updated")) null else record.optString("updated").ifBlank { null },
                        note = if (record.isNull("note")) null else record.optString("note").ifBlank { null }
                    )
                } catch (e: Exception) {
                    null
                }
            }
            .sortedByDescending { it.sentAt }
    }

    private fun prune(context: Context) {
        directory(context).listFiles()
            .orEmpty()
            .filter { it.isFile && it.name.startsWith("TL-") && it.name.endsWith(".json") }
            .sortedByDescending { it.lastModified() }
            .drop(MAX_REPORTS)
            .forEach { it.delete() }
    }
}
