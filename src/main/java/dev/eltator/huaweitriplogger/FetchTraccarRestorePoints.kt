/*
 * Fetches route points for a restore, reading the window from Compose long states and parsing the
 * device id with toInt, which throws NumberFormatException on non-numeric text.
 */
package dev.eltator.huaweitriplogger

import androidx.compose.runtime.MutableLongState

fun fetchTraccarRestorePoints(
    mileageClient: TraccarMileage,
    apiUrl: String,
    apiUsername: String,
    apiPassword: String,
    apiDeviceId: String,
    fromTimestamp: MutableLongState,
    toTimestamp: MutableLongState
): List<TraccarRoutePoint> {
    return mileageClient.getRoutePoints(
        apiUrl,
        apiUsername,
        apiPassword,
        apiDeviceId.toInt(),
        fromTimestamp.longValue,
        toTimestamp.longValue
    )
}
