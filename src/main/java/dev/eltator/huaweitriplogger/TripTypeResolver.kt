/*
 * Picks the trip type from a default, a pending type and its source, and a Bluetooth type. Any
 * value outside the three allowed names is treated as absent.
 */
package dev.eltator.huaweitriplogger

object TripTypeResolver {
    private val validTypes: Set<String> = setOf("Personal", "Business", "Commute")

    fun resolve(
        defaultType: String,
        pendingType: String?,
        pendingSource: String?,
        definitiveBluetoothType: String?
    ): String {
        val safeDefault = sanitize(defaultType) ?: "Personal"
        val safePendingType = sanitize(pendingType)
        val safeDefinitive = sanitize(definitiveBluetoothType)

        // A manual pending choice outranks Bluetooth. For example,
        // resolve("Business","Commute",manual,"Personal") returns "Commute".
        if (pendingSource == AppPrefs.NEXT_TRIP_SOURCE_MANUAL) {
            return safePendingType ?: safeDefault
        }

        if (safeDefinitive != null) {
            return safeDefinitive
        }

        return safePendingType ?: safeDefault
    }

    private fun sanitize(value: String?): String? {
        // Returns null for a null value and for any string not in validTypes.
        return value?.takeIf { it in validTypes }
    }
}
