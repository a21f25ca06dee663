package dev.eltator.huaweitriplogger

/**
 * The three tabs of MainActivity.
 */
internal enum class MainTab {
    HOME,
    TRIPS,
    SETTINGS
}
