/*
 * Carries the API login outcome, the device lookup outcome and message text.
 */
package dev.eltator.huaweitriplogger

data class TraccarConnectionResult(
    val apiAuthenticated: Boolean,
    val deviceFound: Boolean,
    val message: String
)
