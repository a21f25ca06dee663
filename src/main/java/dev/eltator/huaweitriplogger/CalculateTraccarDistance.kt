/*
 * Returns the kilometre distance the mileage client reports for a device, over the window given by
 * the current values of two Compose long states.
 */
package dev.eltator.huaweitriplogger

import androidx.compose.runtime.MutableLongState

fun calculateTraccarDistance(
    mileageClient: TraccarMileage,
    apiUrl: String,
    apiUsername: String,
    apiPassword: String,
    numericDeviceId: Int?,
    fromTimestamp: MutableLongState,
    toTimestamp: MutableLongState
): Double {
    return mileageClient.getDistanceKm(
        apiUrl,
        apiUsername,
        apiPassword,
        numericDeviceId,
        fromTimestamp.longValue,
        toTimestamp.longValue
    )
}
