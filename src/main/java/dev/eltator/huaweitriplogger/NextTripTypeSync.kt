package dev.eltator.huaweitriplogger

import androidx.compose.runtime.MutableState

// While no trip is active, take the next trip type from the service state or fall back to the stored preference.
internal fun syncNextTripType(activity: MainActivity, nextTripType: MutableState<String>) {
    // While a trip is active (tripId > 0), the displayed next type is left unchanged.
    if (activity.gpsState.tripId <= 0L) {
        nextTripType.value =
            if (activity.gpsState.nextTripType != "-") {
                activity.gpsState.nextTripType
            } else {
                AppPrefs.getNextTripType(activity)
            }
    }
}
