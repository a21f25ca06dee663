package dev.eltator.huaweitriplogger

// Forces Pro features on.
internal object DebugFeatureOverride {
    /**
     * Being const, this value is fixed at build time.
     */
    const val proEnabled: Boolean = true
}
