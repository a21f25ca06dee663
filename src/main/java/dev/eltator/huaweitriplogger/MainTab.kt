package dev.eltator.huaweitriplogger

/**
 * Private to this file, so only code in MainTab.kt can reference it.
 */
private enum class MainTab {
    HOME,
    TRIPS,
    SETTINGS
}
