package dev.eltator.huaweitriplogger

import android.content.Context

object FeatureAccess {
    enum class Feature {
        AUTOMATIC_TRACKING,
        BLUETOOTH_VEHICLES,
        AUTO_TRIP_CLASSIFICATION,
        ANIMATED_ROUTE_PLAYBACK,
        GPS_GAP_AUTO_RECOVERY,
        EXPENSE_AUTOMATION,
        MTD_EXPORT,
        ADVANCED_TAX,
        TWO_WAY_TRACCAR_SYNC,
        ADVANCED_HOME_ASSISTANT_RULES,
        CLIENT_JOB_AUTOMATION,
    }

    fun isPro(context: Context): Boolean {
        // All features are currently unlocked.
        return true
    }

    /** Returns true when [feature] does not require Pro or Pro is active. */
    fun has(context: Context, feature: Feature): Boolean {
        // Every feature requires Pro, so this equals isPro(), which returns true for any context.
        return if (requiresPro(feature)) isPro(context) else true
    }

    /** Returns true when [feature] is not part of the free base application. */
    fun requiresPro(feature: Feature): Boolean = when (feature) {
        // The when has no else branch, so adding a Feature constant fails compilation until it is
        // listed here.
        Feature.AUTOMATIC_TRACKING,
        Feature.BLUETOOTH_VEHICLES,
        Feature.AUTO_TRIP_CLASSIFICATION,
        Feature.ANIMATED_ROUTE_PLAYBACK,
        Feature.GPS_GAP_AUTO_RECOVERY,
        Feature.EXPENSE_AUTOMATION,
        Feature.MTD_EXPORT,
        Feature.ADVANCED_TAX,
        Feature.TWO_WAY_TRACCAR_SYNC,
        Feature.ADVANCED_HOME_ASSISTANT_RULES,
        Feature.CLIENT_JOB_AUTOMATION -> true
    }
}
