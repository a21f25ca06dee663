/*
 * Returns the later of two epoch-millisecond readings as an Instant, with negatives clamped to
 * zero.
 */
package dev.eltator.huaweitriplogger

import java.time.Instant

object LicenceClock {
    fun effectiveNow(currentWallTimeMs: Long, latestObservedWallTimeMs: Long): Instant =
        Instant.ofEpochMilli(
            maxOf(currentWallTimeMs.coerceAtLeast(0L), latestObservedWallTimeMs.coerceAtLeast(0L))
        )
}
