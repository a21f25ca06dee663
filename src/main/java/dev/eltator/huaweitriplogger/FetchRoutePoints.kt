/*
 * Forwards the credentials, a nullable numeric device id and a plain timestamp window to the
 * mileage client, and returns its route points unchanged.
 */
package dev.eltator.huaweitriplogger

fun fetchRoutePoints(
    mileageClient: TraccarMileage,
    apiUrl: String,
    apiUsername: String,
    apiPassword: String,
    numericApiDeviceId: Int?,
    fromTimestamp: Long,
    toTimestamp: Long
): List<TraccarRoutePoint> {
    return mileageClient.getRoutePoints(
        apiUrl,
        apiUsername,
        apiPassword,
        numericApiDeviceId,
        fromTimestamp,
        toTimestamp
    )
}
