/*
 * Maps an instant to one of four beta states using two fixed boundaries, and decides from that
 * state whether a new journey may start.
 */
package dev.eltator.huaweitriplogger

import java.time.Instant

internal object BetaPolicy {
    enum class State { ACTIVE, EXPIRING_SOON, GRACE_PERIOD, TRACKING_EXPIRED }

    private val expiryInstant = Instant.parse("2027-02-28T23:59:59Z")
    private val trackingGraceEndInstant = Instant.parse("2027-03-30T23:59:59Z")
    private const val WARNING_DAYS = 30L
    /**
     * Checks run from the latest boundary down. After the grace end the state is TRACKING_EXPIRED,
     * and after expiry it is GRACE_PERIOD. Within 30 × 86,400 = 2,592,000 seconds before expiry,
     * inclusive because of !isBefore, it is EXPIRING_SOON. An instant exactly at expiry is
     * EXPIRING_SOON.
     */
    fun state(now: Instant = Instant.now()): State = when {
        now.isAfter(trackingGraceEndInstant) -> State.TRACKING_EXPIRED
        now.isAfter(expiryInstant) -> State.GRACE_PERIOD
        !now.isBefore(expiryInstant.minusSeconds(WARNING_DAYS * 24 * 60 * 60)) -> State.EXPIRING_SOON
        else -> State.ACTIVE
    }
    /**
     * Journeys can still start during GRACE_PERIOD; only TRACKING_EXPIRED blocks them.
     */
    fun canStartNewJourney(now: Instant = Instant.now()): Boolean = state(now) != State.TRACKING_EXPIRED
    fun expiry(): Instant = expiryInstant
    fun trackingGraceEnd(): Instant = trackingGraceEndInstant
}
