/*
 * Builds the settings section for the tracking server. Upload settings are written straight to
 * AppPrefs, and the API credentials are kept both in AppPrefs and in local state. The query
 * buttons all read the same period from the fromTimestamp and toTimestamp holders. Each button
 * hands a blocking call to run, which executes it on the IO dispatcher and puts its outcome or
 * failure into the status line near the end. Two-way sync stores the plan together with the period
 * it was built for, so Apply later acts on that same window.
 */
package dev.eltator.huaweitriplogger

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The linked map keeps insertion order, so the choices appear as Today, Last 7 days, Last 30 days.
 * Each value counts whole days back from now, so "Today" means the last 24 hours, not since
 * midnight.
 */
internal val PERIODS = linkedMapOf("Today" to 1, "Last 7 days" to 7, "Last 30 days" to 30)
/**
 * 24 × 60 × 60 × 1000 = 86,400,000 ms. The Long factor keeps products such as 30 × DAY_MS =
 * 2,592,000,000, which is above Int's maximum, from overflowing.
 */
internal const val DAY_MS = 24 * 60 * 60 * 1000L

@Composable
internal fun TraccarSection(activity: MainActivity) {
    val scope = rememberCoroutineScope()
    val mileageClient = remember { TraccarMileage() }
    val syncClient = remember { TraccarSync() }
    val pointStore = remember { PointStore(activity) }
    val apiUrl = remember { mutableStateOf(AppPrefs.getApiUrl(activity)) }
    val apiUsername = remember { mutableStateOf(AppPrefs.getApiUsername(activity)) }
    val apiPassword = remember { mutableStateOf(AppPrefs.getApiPassword(activity)) }
    val connectionResult = remember { mutableStateOf<TraccarConnectionResult?>(null) }
    val connectionError = remember { mutableStateOf<String?>(null) }
    val testingConnection = remember { mutableStateOf(false) }
    // Starts one day back to match the Period choice's initial "Today", so the queries have a
    // window before anything is picked.
    val fromTimestamp = remember { mutableLongStateOf(System.currentTimeMillis() - DAY_MS) }
    val toTimestamp = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // A holder rather than a delegated var, because restoreTraccarPoints is given the holder
    // itself and reads the fetched list from it.
    val restorePoints = remember { mutableStateOf<List<TraccarRoutePoint>>(emptyList()) }
    var routePoints by remember { mutableStateOf<List<TraccarRoutePoint>>(emptyList()) }
    var syncPlan by remember { mutableStateOf<TraccarSync.SyncPlan?>(null) }
    // The period that the plan was built for, which Apply keeps to.
    var syncWindow by remember { mutableStateOf(0L..0L) }
    var status by remember { mutableStateOf("") }
    // Read again on every call, so an edit in the API device ID field counts at once. A value of "
    // 12 " becomes 12, and anything that is not a whole number becomes null.
    val numericApiDeviceId = { AppPrefs.getApiDeviceId(activity).trim().toIntOrNull() }
    // Runs a blocking Traccar call off the main thread and shows its outcome or its failure.
    val run = { failure: String, block: () -> String ->
        scope.launch {
            // The block's String becomes the status; on a failure without a message it reads, for
            // example, "Route failed: SocketTimeoutException". The launched Job is the lambda's
            // result, which is why ApplySyncButton types run's result as Any.
            status = try {
                withContext(Dispatchers.IO) { block() }
            } catch (e: Exception) {
                "$failure: ${e.message ?: e.javaClass.simpleName}"
            }
        }
    }

    SectionTitle("Traccar")
    // Without an own setting, a server URL turns uploads on, so the switch follows the URL too.
    var uploadEnabled by remember { mutableStateOf(AppPrefs.isTraccarEnabled(activity)) }
    // key restarts this part of the composition whenever uploadEnabled changes, so anything
    // SettingSwitch remembers is rebuilt from the new value, for example after a URL edit turns
    // uploads on.
    key(uploadEnabled) {
        SettingSwitch("Upload to Traccar", uploadEnabled) { AppPrefs.setTraccarEnabled(activity, it); uploadEnabled = it }
    }
    SettingField("Upload server URL", AppPrefs.getServerUrl(activity)) {
        AppPrefs.setServerUrl(activity, it)
        // Read back from AppPrefs after the URL is saved, because whether uploads are enabled can
        // follow the URL.
        uploadEnabled = AppPrefs.isTraccarEnabled(activity)
    }
    SettingField("Upload device ID", AppPrefs.getDeviceId(activity)) { AppPrefs.setDeviceId(activity, it) }
    SettingChoice("Upload policy", AppPrefs.TRACCAR_UPLOAD_POLICY_OPTIONS, AppPrefs.getTraccarUploadPolicy(activity)) {
        AppPrefs.setTraccarUploadPolicy(activity, it)
    }
    SettingChoice("Heartbeat (minutes, 0 = off)", AppPrefs.TRACCAR_HEARTBEAT_OPTIONS, AppPrefs.getTraccarHeartbeatMinutes(activity)) {
        AppPrefs.setTraccarHeartbeatMinutes(activity, it)
    }
    // These three fields also update local state, because the buttons below read the URL, username
    // and password from those holders rather than from AppPrefs.
    SettingField("API URL", apiUrl.value) { AppPrefs.setApiUrl(activity, it); apiUrl.value = it }
    SettingField("API username", apiUsername.value) { AppPrefs.setApiUsername(activity, it); apiUsername.value = it }
    SettingField("API password", apiPassword.value, secret = true) { AppPrefs.setApiPassword(activity, it); apiPassword.value = it }
    SettingField("API device ID", AppPrefs.getApiDeviceId(activity)) { AppPrefs.setApiDeviceId(activity, it) }

    // Disabled while a test runs. The old result and error are cleared first, so a previous
    // outcome is not shown beside the new attempt. testTraccarConnection receives the state
    // holders themselves, not their values.
    Button(enabled = !testingConnection.value, onClick = {
        testingConnection.value = true
        connectionResult.value = null
        connectionError.value = null
        scope.launch {
            testTraccarConnection(
                mileageClient, numericApiDeviceId(), apiUrl, apiUsername, apiPassword,
                connectionResult, connectionError, testingConnection
            )
        }
    }) { Text("Test connection") }
    connectionResult.value?.let { Text(it.message) }
    connectionError.value?.let { Text("Connection test failed: $it") }

    // Both ends are fixed at the moment of choice. "Last 7 days" sets toTimestamp to now and
    // fromTimestamp to now − 604,800,000 ms, and the window stays put until another period is
    // picked.
    SettingChoice("Period", PERIODS.keys, "Today") { period ->
        toTimestamp.longValue = System.currentTimeMillis()
        fromTimestamp.longValue = toTimestamp.longValue - PERIODS.getValue(period) * DAY_MS
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = {
            run("Distance failed") {
                val km = calculateTraccarDistance(
                    mileageClient, apiUrl.value, apiUsername.value, apiPassword.value,
                    numericApiDeviceId(), fromTimestamp, toTimestamp
                )
                String.format("Traccar distance: %.2f km", km)
            }
        }) { Text("Distance") }
        OutlinedButton(onClick = {
            run("Route failed") {
                // Written inside the IO block; the list is what the loop at the end of this
                // section prints.
                routePoints = fetchRoutePoints(
                    mileageClient, apiUrl.value, apiUsername.value, apiPassword.value,
                    numericApiDeviceId(), fromTimestamp.longValue, toTimestamp.longValue
                ).sortedWith(ThenByLon(ThenByLat(ByTimestamp())))
                "Route: ${routePoints.size} points"
            }
        }) { Text("Route") }
        OutlinedButton(onClick = {
            run("Restore from Traccar failed") {
                // Must be stored before restoreTraccarPoints runs, because that call reads the
                // list from the holder. Unlike the mileage calls, this passes the trimmed device
                // ID as a string.
                restorePoints.value = fetchTraccarRestorePoints(
                    mileageClient, apiUrl.value, apiUsername.value, apiPassword.value,
                    AppPrefs.getApiDeviceId(activity).trim(), fromTimestamp, toTimestamp
                )
                val result = restoreTraccarPoints(pointStore, restorePoints)
                "Restored from Traccar: ${result.tripsCreated} journeys, ${result.pointsInserted} points, " +
                    "${result.pointsSkipped} duplicates skipped."
            }
        }) { Text("Restore from Traccar") }
    }
    // Without TWO_WAY_TRACCAR_SYNC, no plan can be built or applied.
    if (FeatureAccess.has(activity, FeatureAccess.Feature.TWO_WAY_TRACCAR_SYNC)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = {
                run("Sync plan failed") {
                    // Captured before the plan is built, so a Period change during the call does
                    // not alter the window stored with the plan.
                    val window = fromTimestamp.longValue..toTimestamp.longValue
                    val plan = buildTraccarSyncPlan(
                        mileageClient, apiUrl.value, apiUsername.value, apiPassword.value,
                        AppPrefs.getApiDeviceId(activity).trim(), pointStore, syncClient, fromTimestamp, toTimestamp
                    )
                    syncPlan = plan
                    syncWindow = window
                    "Sync plan: ${plan.localCount} local, ${plan.serverCount} on server, ${plan.alreadyPresent} already present, " +
                        "${plan.download.size} to download, ${plan.upload.size} to upload."
                }
            }) { Text("Build sync plan") }
            // Offered only once a plan exists. It keeps to the plan's window even if Period has
            // changed since.
            syncPlan?.let { plan -> ApplySyncButton(plan, pointStore, syncWindow.first, syncWindow.last, run) }
        }
    }
    if (status.isNotEmpty()) Text(status)
    routePoints.forEach { point ->
        Text("${DateFormat.getDateTimeInstance().format(Date(point.timestamp))}  ${point.lat}, ${point.lon}")
    }
}

/**
 * Applies a plan in two steps. First it sums what markUploadedIfMatching returns for each point in
 * the window that is not in plan.upload; then it inserts plan.download through restoreFromTraccar.
 * For example, with points 1 to 5 in the window and upload ids {4, 5}, points 1, 2 and 3 are
 * passed on, and if each returns 1 the status reports 3 marked. Points are read afresh here, so
 * one stored inside the window after the plan was built is passed on as well.
 */
@Composable
private fun ApplySyncButton(
    plan: TraccarSync.SyncPlan,
    pointStore: PointStore,
    fromTimestamp: Long,
    toTimestamp: Long,
    run: (String, () -> String) -> Any
) {
    Button(onClick = {
        run("Sync failed") {
            // The plan's local points outside its upload list are those the server already has.
            val pending = plan.upload.map { it.id }.toSet()
            val marked = pointStore.getPointsForSync(fromTimestamp, toTimestamp)
                .filter { it.id !in pending }
                .sumOf { pointStore.markUploadedIfMatching(it.timestamp, it.lat, it.lon) }
            val restored = pointStore.restoreFromTraccar(plan.download)
            "Sync applied: ${restored.pointsInserted} points downloaded, $marked local points marked as uploaded."
        }
    }) { Text("Apply sync plan") }
}
