/*
 * Fetches server and local route points for one time window and passes both lists to the sync
 * client to build a plan.
 */
package dev.eltator.huaweitriplogger

import androidx.compose.runtime.MutableLongState

fun buildTraccarSyncPlan(
    mileageClient: TraccarMileage,
    apiUrl: String,
    apiUsername: String,
    apiPassword: String,
    apiDeviceId: String,
    pointStore: PointStore,
    syncClient: TraccarSync,
    fromTimestamp: MutableLongState,
    toTimestamp: MutableLongState
): TraccarSync.SyncPlan {
    // The device id string is parsed with toInt, so non-numeric text throws NumberFormatException
    // before any request is made.
    val serverPoints = mileageClient.getRoutePointsForSync(
        apiUrl,
        apiUsername,
        apiPassword,
        apiDeviceId.toInt(),
        fromTimestamp.longValue,
        toTimestamp.longValue
    )
    val localPoints = pointStore.getPointsForSync(fromTimestamp.longValue, toTimestamp.longValue)
    return syncClient.buildPlan(localPoints, serverPoints)
}
