package dev.eltator.huaweitriplogger

/**
 * The setup wizard's steps; title is the display label for each step.
 */
internal enum class SetupStep(val title: String) {
    WELCOME("Welcome"),
    TRACKING("Tracking"),
    BACKGROUND("Background reliability"),
    TRACCAR("Traccar"),
    EXPORT("Export & backup"),
    LICENCE("Licence"),
    REVIEW("Review")
}
