/*
 * Tests the Traccar connection with the current URL, username and password from Compose states and
 * a nullable numeric device id, returning the client's result.
 */
package dev.eltator.huaweitriplogger

import androidx.compose.runtime.MutableState

fun testTraccarConnection(
    traccarClient: TraccarMileage,
    numericApiDeviceId: Int?,
    apiUrl: MutableState<String>,
    apiUsername: MutableState<String>,
    apiPassword: MutableState<String>
): TraccarConnectionResult {
    return traccarClient.testConnection(
        apiUrl.value,
        apiUsername.value,
        apiPassword.value,
        numericApiDeviceId
    )
}
