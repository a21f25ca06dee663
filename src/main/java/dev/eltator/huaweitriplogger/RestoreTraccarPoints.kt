/*
 * Hands the route points held in a Compose state to the point store for restoring.
 */
package dev.eltator.huaweitriplogger

import androidx.compose.runtime.MutableState

fun restoreTraccarPoints(
    pointStore: PointStore,
    restorePoints: MutableState<List<TraccarRoutePoint>>
): PointStore.RestoreResult {
    return pointStore.restoreFromTraccar(restorePoints.value)
}
