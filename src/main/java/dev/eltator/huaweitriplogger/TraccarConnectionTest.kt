/*
 * Runs a Traccar connection check on the IO dispatcher and writes the result, error text or
 * finished flag into Compose state holders.
 */
package dev.eltator.huaweitriplogger

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun testTraccarConnection(
    traccarClient: TraccarMileage,
    numericApiDeviceId: Int?,
    apiUrl: MutableState<String>,
    apiUsername: MutableState<String>,
    apiPassword: MutableState<String>,
    connectionResult: MutableState<TraccarConnectionResult?>,
    connectionError: MutableState<String?>,
    testingConnection: MutableState<Boolean>
) {
    try {
        val result = withContext(Dispatchers.IO) {
            // The five-argument call runs on Dispatchers.IO, and its return value is assigned to
            // connectionResult after withContext returns.
            testTraccarConnection(traccarClient, numericApiDeviceId, apiUrl, apiUsername, apiPassword)
        }
        connectionResult.value = result
    } catch (e: Exception) {
        connectionError.value = e.message ?: "Connection test failed"
    } finally {
        // This is in finally, so the flag is cleared on success and on any thrown exception.
        testingConnection.value = false
    }
}
