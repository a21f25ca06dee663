/*
 * Checks a signed entitlement JSON document and turns it into a typed licence record bound to this
 * device. verify checks the fixed header and payload fields, confirms the bundled server key
 * against its SHA-256 fingerprint, rebuilds the payload's canonical JSON and checks the Ed25519
 * signature before reading dates and building VerifiedEntitlement. Any failed check throws
 * IllegalArgumentException, SecurityException or IllegalStateException instead of returning a
 * partial result. verify does not compare expiry with the clock; callers ask the returned record
 * for accessState or grantsPro.
 */
package dev.eltator.huaweitriplogger

import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.Instant
import java.time.OffsetDateTime
import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.EdDSAPublicKey
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec
import org.json.JSONObject

object EntitlementVerifier {
    /**
     * Each value must match its document or payload field exactly, and any other value is
     * rejected.
     */
    private const val FORMAT_VERSION = 2
    private const val KEY_ID = "TL-LIC-2026-01"
    private const val PRODUCT = "triplogger_pro"
    private const val SIGNATURE_ALGORITHM = "Ed25519"
    private const val DEVICE_KEY_ALGORITHM = "ecdsa-p256-sha256"

    /**
     * Standard Base64 of the server key's DER encoding; both key methods decode these same bytes.
     */
    private const val SERVER_PUBLIC_KEY_DER_B64 =
        "MCowBQYDK2VwAyEAKVGg35/dMtu2hViq8wtfpJG9yLu4Xau6vJ797OTWsnM="

    // Hex SHA-256 fingerprint of the decoded server public key DER bytes.
    private const val EXPECTED_PUBLIC_KEY_SHA256 =
        "1ddb418697b60f4b1c29e624c98d5fe7625f31a878f1759e2b4bed3a48389927"

    /**
     * Built only after the signature and date rules pass; a null expiresAt marks a lifetime
     * licence, and the grace fields are null when the payload omits them.
     */
    data class VerifiedEntitlement(
        val entitlementId: String,
        val product: String,
        val licenceType: String,
        val devicePublicKey: String,
        val deviceKeyAlgorithm: String,
        val generation: Int,
        val validFrom: Instant,
        val expiresAt: Instant?,
        val graceUntil: Instant?,
        val graceExtensionUsed: Boolean?,
        val issuedAt: Instant,
        val keyId: String
    ) {
        enum class AccessState {
            ACTIVE,
            GRACE,
            EXPIRED,
            LIFETIME
        }

        val isLifetime: Boolean get() = expiresAt == null

        /**
         * Example: expiry 10:00, graceUntil 12:00, now 11:00 gives GRACE. With graceUntil null,
         * the second test repeats the expiry test that already failed, so the result is EXPIRED.
         */
        fun accessState(now: Instant = Instant.now()): AccessState {
            if (isLifetime) return AccessState.LIFETIME
            // isLifetime is false only when expiresAt is set; defensive guard
            val expiry = expiresAt ?: return AccessState.LIFETIME
            return when {
                now.isBefore(expiry) -> AccessState.ACTIVE
                now.isBefore(graceUntil ?: expiry) -> AccessState.GRACE
                else -> AccessState.EXPIRED
            }
        }

        /**
         * Only EXPIRED denies access; the exhaustive when forces any new AccessState to be handled
         * here.
         */
        fun grantsPro(now: Instant = Instant.now()): Boolean = when (accessState(now)) {
            AccessState.ACTIVE, AccessState.GRACE, AccessState.LIFETIME -> true
            AccessState.EXPIRED -> false
        }
    }

    fun verify(
        documentJson: String,
        expectedDevicePublicKey: String = DeviceIdentity.publicKeyBase64Url()
    ): VerifiedEntitlement {
        val document = JSONObject(documentJson)

        // These header fields sit outside the signed payload, so key_id is checked again inside
        // the payload.
        requireExactString(document, "algorithm", SIGNATURE_ALGORITHM)
        requireExactString(document, "key_id", KEY_ID)

        val payload = document.optJSONObject("payload")
            ?: throw IllegalArgumentException("Missing entitlement payload")
        val signatureText = document.requiredString("signature")

        // Structure and device binding are checked before the signature, so a document for another
        // device fails with that message even if its signature is valid.
        validatePayload(payload, expectedDevicePublicKey)

        // Check the bundled server key fingerprint before verifying the signature.
        verifyServerPublicKeyFingerprint()

        // The signature covers the canonical JSON of the payload (sorted keys,
        // compact, UTF-8).
        val canonicalPayloadJson = canonicalJson(payload)
        val payloadBytes = canonicalPayloadJson.toByteArray(StandardCharsets.UTF_8)
        // Ed25519 signatures are 64 bytes, so any other decoded length is rejected before the
        // engine runs.
        val signatureBytes = decodeBase64Url(signatureText)
        if (signatureBytes.size != 64) {
            throw IllegalArgumentException("Invalid entitlement signature length")
        }

        val publicKey = serverPublicKey()
        // Ed25519 is defined over SHA-512; the bytes given to update must equal exactly what the
        // server signed.
        val verifier = EdDSAEngine(MessageDigest.getInstance("SHA-512"))
        verifier.initVerify(publicKey)
        verifier.update(payloadBytes)
        if (!verifier.verify(signatureBytes)) {
            throw SecurityException("Invalid entitlement signature")
        }

        val validFrom = parseInstant(payload.requiredString("valid_from"), "valid_from")
        val issuedAt = parseInstant(payload.requiredString("issued_at"), "issued_at")
        val expiresAt = payload.nullableInstant("expires_at")
        // An absent key and JSON null both give null, since isNull also reports a missing key.
        val graceUntil = if (payload.has("grace_until")) payload.nullableInstant("grace_until") else null
        val graceExtensionUsed = if (payload.has("grace_extension_used")) {
            // A string such as "true" fails the cast and is rejected; only a JSON boolean passes.
            payload.get("grace_extension_used") as? Boolean
                ?: throw IllegalArgumentException("grace_extension_used must be boolean")
        } else {
            null
        }

        if (graceExtensionUsed != null && graceUntil == null) {
            throw IllegalArgumentException("grace_extension_used requires grace_until")
        }
        // Only the start date is compared with the clock; an expired licence still verifies and is
        // classified later by accessState.
        val now = Instant.now()
        if (validFrom.isAfter(now)) {
            throw SecurityException("Entitlement is not yet valid")
        }
        if (expiresAt == null && graceUntil != null) {
            throw IllegalArgumentException("Lifetime entitlement cannot have grace_until")
        }
        // graceUntil equal to expiresAt is allowed and leaves no GRACE window.
        if (expiresAt != null && graceUntil != null && graceUntil.isBefore(expiresAt)) {
            throw IllegalArgumentException("grace_until cannot precede expires_at")
        }

        return VerifiedEntitlement(
            entitlementId = payload.requiredString("entitlement_id"),
            product = payload.requiredString("product"),
            licenceType = payload.requiredString("licence_type"),
            devicePublicKey = payload.requiredString("device_public_key"),
            deviceKeyAlgorithm = payload.requiredString("device_key_algorithm"),
            generation = payload.requiredInt("generation"),
            validFrom = validFrom,
            expiresAt = expiresAt,
            graceUntil = graceUntil,
            graceExtensionUsed = graceExtensionUsed,
            issuedAt = issuedAt,
            keyId = payload.requiredString("key_id")
        )
    }

    /**
     * Checks stop at the first failure, so the message names the first bad field in this order.
     */
    private fun validatePayload(payload: JSONObject, expectedDevicePublicKey: String) {
        if (payload.requiredInt("version") != FORMAT_VERSION) {
            throw IllegalArgumentException("Unsupported entitlement version")
        }
        requireExactString(payload, "key_id", KEY_ID)
        requireExactString(payload, "product", PRODUCT)
        requireExactString(payload, "device_key_algorithm", DEVICE_KEY_ALGORITHM)

        if (payload.requiredInt("generation") < 1) {
            throw IllegalArgumentException("Invalid entitlement generation")
        }

        val entitlementId = payload.requiredString("entitlement_id")
        if (entitlementId.isBlank()) throw IllegalArgumentException("Empty entitlement ID")
        val licenceType = payload.requiredString("licence_type")
        if (licenceType.isBlank()) throw IllegalArgumentException("Empty licence type")

        val boundDevice = payload.requiredString("device_public_key")
        // The bound key must match the expected key byte for byte in UTF-8.
        if (!constantTimeEquals(boundDevice, expectedDevicePublicKey)) {
            throw SecurityException("Entitlement belongs to another device")
        }

        // Called only for their throws, so both dates are present strings before the signature
        // check; verify parses them later.
        payload.requiredString("valid_from")
        payload.requiredString("issued_at")
        // expires_at must be present, as JSON null for a lifetime licence or as a string; a
        // missing key or a number is rejected.
        if (!payload.has("expires_at") || (!payload.isNull("expires_at") && payload.opt("expires_at") !is String)) {
            throw IllegalArgumentException("Invalid expires_at")
        }
    }

    /**
     * Sorted, compact output makes the bytes match what was signed: {"b":1,"a":"x"} becomes
     * {"a":"x","b":1}. Nested objects and arrays reach the else branch and throw, so only flat
     * payloads work.
     */
    private fun canonicalJson(obj: JSONObject): String {
        val keys = obj.keys().asSequence().toList().sorted()
        return buildString {
            append('{')
            keys.forEachIndexed { index, key ->
                if (index > 0) append(',')
                append(JSONObject.quote(key))
                append(':')
                val value = obj.get(key)
                when (value) {
                    JSONObject.NULL -> append("null")
                    is String -> append(JSONObject.quote(value))
                    is Boolean -> append(if (value) "true" else "false")
                    is Number -> {
                        // Only integer values are accepted.
                        if (value is Double || value is Float) {
                            throw IllegalArgumentException("Floating-point values are not allowed")
                        }
                        append(value.toString())
                    }
                    else -> throw IllegalArgumentException("Unsupported canonical JSON value")
                }
            }
            append('}')
        }
    }

    private fun serverPublicKey(): EdDSAPublicKey {
        val der = Base64.decode(SERVER_PUBLIC_KEY_DER_B64, Base64.DEFAULT)
        // The raw key is taken as the last 32 bytes, so this length check fixes the prefix before
        // it at 12 bytes.
        if (der.size != 44) throw IllegalStateException("Unexpected server public key format")
        val raw = der.copyOfRange(der.size - 32, der.size)
        val params = EdDSANamedCurveTable.getByName("Ed25519")
            ?: throw IllegalStateException("Ed25519 parameters unavailable")
        return EdDSAPublicKey(EdDSAPublicKeySpec(raw, params))
    }

    private fun verifyServerPublicKeyFingerprint() {
        val der = Base64.decode(SERVER_PUBLIC_KEY_DER_B64, Base64.DEFAULT)
        val digest = MessageDigest.getInstance("SHA-256").digest(der)
        // Masking with 0xff turns each signed byte into 0..255 so it prints as two lowercase hex
        // digits; byte -1 becomes ff.
        val fingerprint = digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        if (fingerprint != EXPECTED_PUBLIC_KEY_SHA256) {
            throw SecurityException("Licence signing key fingerprint mismatch")
        }
    }

    /**
     * Rejects missing keys, JSON null and non-string values such as numbers, so getString never
     * coerces.
     */
    private fun JSONObject.requiredString(key: String): String {
        if (!has(key) || isNull(key) || opt(key) !is String) throw IllegalArgumentException("Missing or invalid $key")
        return getString(key)
    }

    private fun JSONObject.requiredInt(key: String): Int {
        val value = opt(key)
        // Floating values such as 1.5 are rejected rather than truncated.
        if (value !is Number || value is Double || value is Float) {
            throw IllegalArgumentException("Missing or invalid $key")
        }
        val longValue = value.toLong()
        // A value such as 3000000000 throws here instead of wrapping when narrowed to Int.
        if (longValue < Int.MIN_VALUE || longValue > Int.MAX_VALUE) {
            throw IllegalArgumentException("$key is out of range")
        }
        return longValue.toInt()
    }

    private fun requireExactString(obj: JSONObject, key: String, expected: String) {
        if (obj.requiredString(key) != expected) {
            throw IllegalArgumentException("Unsupported $key")
        }
    }

    /**
     * Returns null for a missing key as well as JSON null; any other value must be a parsable
     * date-time string.
     */
    private fun JSONObject.nullableInstant(key: String): Instant? {
        if (isNull(key)) return null
        return parseInstant(requiredString(key), key)
    }

    private fun parseInstant(value: String, field: String): Instant = try {
        // OffsetDateTime needs an offset, so a timestamp ending in Z or +02:00 parses but one
        // without an offset fails.
        OffsetDateTime.parse(value).toInstant()
    } catch (e: Exception) {
        throw IllegalArgumentException("Invalid $field", e)
    }

    private fun decodeBase64Url(value: String): ByteArray = try {
        // Expects the URL-safe alphabet without padding; the decoder's IllegalArgumentException is
        // rewrapped with a clearer message.
        Base64.decode(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    } catch (e: IllegalArgumentException) {
        throw IllegalArgumentException("Invalid entitlement signature encoding", e)
    }

    /**
     * MessageDigest.isEqual returns false when the byte lengths differ.
     */
    private fun constantTimeEquals(a: String, b: String): Boolean = MessageDigest.isEqual(
        a.toByteArray(StandardCharsets.UTF_8),
        b.toByteArray(StandardCharsets.UTF_8)
    )
}
