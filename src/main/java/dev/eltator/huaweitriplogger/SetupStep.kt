package dev.eltator.huaweitriplogger

/**
 * File-private; title is the display label for each step.
 */
private enum class SetupStep(val title: String) {
    WELCOME("Welcome"),
    TRACKING("Tracking"),
    BACKGROUND("Background reliability"),
    TRACCAR("Traccar"),
    EXPORT("Export & backup"),
    LICENCE("Licence"),
    REVIEW("Review")
}
