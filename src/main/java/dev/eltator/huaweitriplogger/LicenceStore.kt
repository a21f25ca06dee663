/*
 * Keeps a signed entitlement document and a high-water mark of observed wall-clock time in private
 * preferences. Documents are checked by EntitlementVerifier both when saved and when loaded.
 */
package dev.eltator.huaweitriplogger

import android.content.Context
import java.time.Instant

object LicenceStore {
    private const val PREFS_NAME = "triplogger_licence"
    private const val KEY_ENTITLEMENT = "signed_entitlement_v2"
    private const val KEY_LATEST_OBSERVED_WALL_TIME = "latest_observed_wall_time_ms"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @Synchronized
    fun saveVerified(
        context: Context,
        documentJson: String
    ): EntitlementVerifier.VerifiedEntitlement {
        // Verification runs before anything is stored, so an invalid document throws and leaves
        // the saved one untouched. A document with the same id and a lower generation is also
        // refused.
        val verified = EntitlementVerifier.verify(documentJson)
        val current = loadVerified(context)
        if (
            current != null &&
            current.entitlementId == verified.entitlementId &&
            verified.generation < current.generation
        ) {
            throw SecurityException("Refusing older entitlement generation")
        }
        // commit writes synchronously, so a failed write surfaces here as an IllegalStateException
        // instead of going unnoticed.
        check(prefs(context).edit().putString(KEY_ENTITLEMENT, documentJson).commit()) {
            "Failed to persist licence entitlement"
        }
        return verified
    }

    fun loadVerified(context: Context): EntitlementVerifier.VerifiedEntitlement? {
        val document = prefs(context).getString(KEY_ENTITLEMENT, null) ?: return null
        return try {
            EntitlementVerifier.verify(document)
        } catch (_: Exception) {
            null
        }
    }

    @Synchronized
    fun effectiveLicenceNow(context: Context): Instant {
        val preferences = prefs(context)
        val previous = preferences.getLong(KEY_LATEST_OBSERVED_WALL_TIME, 0L)
        val current = System.currentTimeMillis()
        val effective = LicenceClock.effectiveNow(current, previous)
        // Only a newer reading is stored, so the returned instant never drops below the latest
        // time seen before.
        if (current > previous) {
            preferences.edit().putLong(KEY_LATEST_OBSERVED_WALL_TIME, current).apply()
        }
        return effective
    }

    fun rawDocument(context: Context): String? = prefs(context).getString(KEY_ENTITLEMENT, null)

    fun hasVerifiedEntitlementDocument(context: Context): Boolean = loadVerified(context) != null

    @Synchronized
    fun clearLocalEntitlement(context: Context): Boolean =
        prefs(context).edit().remove(KEY_ENTITLEMENT).commit()
}
