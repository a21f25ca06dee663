/*
 * Runs four licence operations against a remote licence service: start a Pro trial, extend the
 * grace period, recover a licence, and activate with a claim code. Each operation first fetches a
 * one-time challenge with a GET. It has DeviceIdentity sign that challenge, then POSTs the
 * challenge, the proof and the device public key to its own endpoint. The returned entitlement is
 * checked, stored through LicenceStore.saveVerified, and reported as a sealed result with five
 * outcomes. All calls use the shared client's blocking execute(), so each method holds its calling
 * thread for up to two network round trips.
 */
package dev.eltator.huaweitriplogger

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object LicenceClient {
    // The system property points the client at another licence service, such as a local one.
    private val BASE_URL = System.getProperty("triplogger.licence.url") ?: "https://api.vendor.example"
    /**
     * All endpoint URLs are built from BASE_URL once, when the object is first initialised. The
     * system property must therefore be set before anything touches LicenceClient, because a later
     * change has no effect.
     */
    private val CHALLENGE_URL = "$BASE_URL/v1/challenge"
    private val ACTIVATE_URL = "$BASE_URL/v1/activate"
    private val TRIAL_URL = "$BASE_URL/v1/trial"
    private val RECOVER_URL = "$BASE_URL/v1/recover"
    private val GRACE_EXTENSION_URL = "$BASE_URL/v1/grace-extension"
    /**
     * Media type for every POST body; GET challenge requests send no body.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * One client serves every operation, so the challenge GET and the following POST can reuse
     * pooled connections. callTimeout caps each whole call at 20 seconds, even when connect, write
     * and read would allow longer. A timeout surfaces as an IOException and becomes NetworkError.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Outcome of activate. Success holds the entitlement returned by LicenceStore.saveVerified.
     * The message in each other case is user-facing text. Rejected covers a blank claim code, HTTP
     * 429 and other 4xx replies. NetworkError means a call threw. ServerError covers non-2xx codes
     * outside 4xx. InvalidResponse also covers local failures: device identity, signing,
     * verification and storage.
     */
    sealed class ActivationResult {
        data class Success(val entitlement: EntitlementVerifier.VerifiedEntitlement) : ActivationResult()
        data class Rejected(val message: String) : ActivationResult()
        data class NetworkError(val message: String) : ActivationResult()
        data class ServerError(val message: String) : ActivationResult()
        data class InvalidResponse(val message: String) : ActivationResult()
    }

    /**
     * Outcome of startProTrial, with the same five-way split as ActivationResult. Rejected is
     * reached only through HTTP 429 or a 4xx reply.
     */
    sealed class TrialResult {
        data class Success(val entitlement: EntitlementVerifier.VerifiedEntitlement) : TrialResult()
        data class Rejected(val message: String) : TrialResult()
        data class NetworkError(val message: String) : TrialResult()
        data class ServerError(val message: String) : TrialResult()
        data class InvalidResponse(val message: String) : TrialResult()
    }

    /**
     * Outcome of recover, with the same five-way split. InvalidResponse also covers an entitlement
     * bound to another device key.
     */
    sealed class RecoveryResult {
        data class Success(val entitlement: EntitlementVerifier.VerifiedEntitlement) : RecoveryResult()
        data class Rejected(val message: String) : RecoveryResult()
        data class NetworkError(val message: String) : RecoveryResult()
        data class ServerError(val message: String) : RecoveryResult()
        data class InvalidResponse(val message: String) : RecoveryResult()
    }

    /**
     * Outcome of requestGraceExtension, with the same five-way split. InvalidResponse also covers
     * every consistency check against the stored entitlement.
     */
    sealed class GraceExtensionResult {
        data class Success(val entitlement: EntitlementVerifier.VerifiedEntitlement) : GraceExtensionResult()
        data class Rejected(val message: String) : GraceExtensionResult()
        data class NetworkError(val message: String) : GraceExtensionResult()
        data class ServerError(val message: String) : GraceExtensionResult()
        data class InvalidResponse(val message: String) : GraceExtensionResult()
    }

    /**
     * Requests a Pro trial for this device. Steps run in order: read the device public key, fetch
     * a challenge, sign it, and POST to the trial endpoint. The reply must carry status
     * trial_issued and an entitlement. That entitlement must verify and have licence type
     * trial_pro before it is stored. Any failing step returns at once, so nothing is stored unless
     * every step succeeds.
     */
    fun startProTrial(context: Context): TrialResult {
        // The key is read before any network traffic, so a device without a usable identity never
        // contacts the service.
        val publicKey = try {
            DeviceIdentity.publicKeyBase64Url()
        } catch (e: Exception) {
            return TrialResult.InvalidResponse("Device identity is unavailable")
        }

        val challengeRequest = Request.Builder()
            .url(CHALLENGE_URL)
            .get()
            .header("Accept", "application/json")
            .build()

        // IOException, which includes timeouts and unreachable hosts, gets its own message. Any
        // other exception from execute() is still reported as a network failure rather than thrown
        // to the caller.
        val challengeResponse = try {
            client.newCall(challengeRequest).execute()
        } catch (e: IOException) {
            return TrialResult.NetworkError("Could not reach the licence service")
        } catch (e: Exception) {
            return TrialResult.NetworkError("Licence service connection failed")
        }

        // use closes the response on every path. Because use is inline, each return inside the
        // block leaves startProTrial itself, not just the block.
        val challenge = challengeResponse.use { resp ->
            if (resp.code == 429) return TrialResult.Rejected("Too many attempts. Try again later.")
            // 429 is tested first because it also falls outside 200..299 and would otherwise be
            // reported as a ServerError.
            if (resp.code !in 200..299) return TrialResult.ServerError("Licence service could not issue a challenge")
            // A body that cannot be read is treated as empty, so it ends as InvalidResponse rather
            // than an exception.
            val body = try { resp.body?.string().orEmpty() } catch (e: Exception) { "" }
            if (body.isBlank()) return TrialResult.InvalidResponse("Licence service returned an empty challenge")
            val json = try { JSONObject(body) } catch (e: Exception) { return TrialResult.InvalidResponse("Licence service returned an invalid challenge") }
            // The trimmed challenge becomes the value of the use block. For example, a challenge
            // field of "  abc " yields "abc". A missing field, a non-string field or whitespace
            // only all give an empty string and return InvalidResponse.
            json.optString("challenge").trim().takeIf { it.isNotEmpty() } ?: return TrialResult.InvalidResponse("Licence service returned an invalid challenge")
        }

        // The same trimmed challenge that is signed here is sent back in the request body. Any
        // failure inside DeviceIdentity is reported as InvalidResponse, not as a network error.
        val proof = try {
            DeviceIdentity.signActivationChallenge(challenge, publicKey)
        } catch (e: Exception) {
            return TrialResult.InvalidResponse("Could not prove device identity")
        }

        // Request body for the trial. The algorithm label is a fixed literal, and recover later
        // requires a recovered entitlement to carry exactly this label.
        val body = JSONObject()
            .put("device_key_algorithm", "ecdsa-p256-sha256")
            .put("device_public_key", publicKey)
            .put("challenge", challenge)
            .put("proof", proof)
            .toString()

        val request = Request.Builder()
            .url(TRIAL_URL)
            .post(body.toRequestBody(JSON))
            .header("Accept", "application/json")
            .build()

        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            return TrialResult.NetworkError("Could not reach the licence service")
        } catch (e: Exception) {
            return TrialResult.NetworkError("Licence service connection failed")
        }

        // The body is read before the status code is examined, which keeps the read inside the
        // same use block that closes the response.
        return response.use { resp ->
            val responseBody = try { resp.body?.string().orEmpty() } catch (e: Exception) { "" }
            // Branch order matters: 429 lies inside 400..499 and must match first. Worked cases:
            // 403 gives Rejected, 503 gives ServerError, and 200 falls through to the body checks.
            // A 204 with an empty body becomes InvalidResponse.
            when (resp.code) {
                429 -> return TrialResult.Rejected("Too many attempts. Try again later.")
                in 400..499 -> return TrialResult.Rejected("Pro trial is not available for this device")
                !in 200..299 -> return TrialResult.ServerError("Licence service error")
            }
            if (responseBody.isBlank()) return TrialResult.InvalidResponse("Licence service returned an empty response")
            val json = try { JSONObject(responseBody) } catch (e: Exception) { return TrialResult.InvalidResponse("Licence service returned invalid JSON") }
            // The status string must match exactly; a missing status reads as an empty string and
            // fails.
            if (json.optString("status") != "trial_issued") return TrialResult.InvalidResponse("Licence service did not confirm the trial")
            val entitlement = json.optJSONObject("entitlement")
                ?: return TrialResult.InvalidResponse("Trial entitlement is missing")
            // The entitlement object is serialised once, and this exact string is both verified
            // and stored, so the two steps see identical text.
            val entitlementJson = entitlement.toString()
            // The exception type from the verifier decides the message: SecurityException means
            // failed verification and IllegalArgumentException means invalid content. Anything
            // else is reported as unverifiable.
            val verified = try {
                EntitlementVerifier.verify(entitlementJson)
            } catch (e: SecurityException) {
                return TrialResult.InvalidResponse("Trial entitlement failed verification")
            } catch (e: IllegalArgumentException) {
                return TrialResult.InvalidResponse("Trial entitlement is invalid")
            } catch (e: Exception) {
                return TrialResult.InvalidResponse("Trial entitlement could not be verified")
            }
            // The type is checked only after verification, so the comparison uses a value that has
            // already passed EntitlementVerifier.
            if (verified.licenceType != "trial_pro") return TrialResult.InvalidResponse("Licence service returned the wrong entitlement type")
            // The result carries the value returned by saveVerified, not the locally verified
            // copy. Exceptions thrown while saving map to the same three messages, with "stored"
            // for the general case.
            val saved = try {
                LicenceStore.saveVerified(context, entitlementJson)
            } catch (e: SecurityException) {
                return TrialResult.InvalidResponse("Trial entitlement failed verification")
            } catch (e: IllegalArgumentException) {
                return TrialResult.InvalidResponse("Trial entitlement is invalid")
            } catch (e: Exception) {
                return TrialResult.InvalidResponse("Trial entitlement could not be stored")
            }
            // Reached only after the challenge, proof, reply status, verification, type check and
            // save have all succeeded.
            TrialResult.Success(saved)
        }
    }

    /**
     * Asks the service to push out the grace period of the paid entitlement already stored on the
     * device. The challenge and proof steps are the same as for a trial. The reply must carry
     * status grace_extended and an entitlement. That entitlement must verify, be a paid type, have
     * both an expiry and a grace end, and match the stored entitlement in every identity field. It
     * must also raise the generation by exactly one and move graceUntil strictly later.
     */
    fun requestGraceExtension(context: Context): GraceExtensionResult {
        val publicKey = try {
            DeviceIdentity.publicKeyBase64Url()
        } catch (e: Exception) {
            return GraceExtensionResult.InvalidResponse("Device identity is unavailable")
        }

        val challengeRequest = Request.Builder()
            .url(CHALLENGE_URL)
            .get()
            .header("Accept", "application/json")
            .build()

        val challengeResponse = try {
            client.newCall(challengeRequest).execute()
        } catch (e: IOException) {
            return GraceExtensionResult.NetworkError("Could not reach the licence service")
        } catch (e: Exception) {
            return GraceExtensionResult.NetworkError("Licence service connection failed")
        }

        // The same challenge handling as startProTrial: 429 first, then any non-2xx code, then an
        // empty body, bad JSON or a blank challenge.
        val challenge = challengeResponse.use { resp ->
            if (resp.code == 429) return GraceExtensionResult.Rejected("Too many attempts. Try again later.")
            if (resp.code !in 200..299) return GraceExtensionResult.ServerError("Licence service could not issue a challenge")
            val body = try { resp.body?.string().orEmpty() } catch (e: Exception) { "" }
            if (body.isBlank()) return GraceExtensionResult.InvalidResponse("Licence service returned an empty challenge")
            val json = try { JSONObject(body) } catch (e: Exception) { return GraceExtensionResult.InvalidResponse("Licence service returned an invalid challenge") }
            json.optString("challenge").trim().takeIf { it.isNotEmpty() } ?: return GraceExtensionResult.InvalidResponse("Licence service returned an invalid challenge")
        }

        val proof = try {
            DeviceIdentity.signActivationChallenge(challenge, publicKey)
        } catch (e: Exception) {
            return GraceExtensionResult.InvalidResponse("Could not prove device identity")
        }

        val body = JSONObject()
            .put("device_key_algorithm", "ecdsa-p256-sha256")
            .put("device_public_key", publicKey)
            .put("challenge", challenge)
            .put("proof", proof)
            .toString()

        // The body matches the trial request exactly; only the endpoint differs.
        val request = Request.Builder()
            .url(GRACE_EXTENSION_URL)
            .post(body.toRequestBody(JSON))
            .header("Accept", "application/json")
            .build()

        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            return GraceExtensionResult.NetworkError("Could not reach the licence service")
        } catch (e: Exception) {
            return GraceExtensionResult.NetworkError("Licence service connection failed")
        }

        return response.use { resp ->
            val responseBody = try { resp.body?.string().orEmpty() } catch (e: Exception) { "" }
            // 429 must precede the 4xx range; any other 4xx means the service refused the
            // extension for this licence.
            when (resp.code) {
                429 -> return GraceExtensionResult.Rejected("Too many attempts. Try again later.")
                in 400..499 -> return GraceExtensionResult.Rejected("Extra grace is not available for this licence")
                !in 200..299 -> return GraceExtensionResult.ServerError("Licence service error")
            }
            if (responseBody.isBlank()) return GraceExtensionResult.InvalidResponse("Licence service returned an empty response")
            val json = try { JSONObject(responseBody) } catch (e: Exception) { return GraceExtensionResult.InvalidResponse("Licence service returned invalid JSON") }
            // Only status grace_extended is accepted; any other value, or a missing status, fails.
            if (json.optString("status") != "grace_extended") return GraceExtensionResult.InvalidResponse("Licence service did not confirm grace extension")
            val entitlement = json.optJSONObject("entitlement")
                ?: return GraceExtensionResult.InvalidResponse("Updated entitlement is missing")
            val entitlementJson = entitlement.toString()
            val updated = try {
                EntitlementVerifier.verify(entitlementJson)
            } catch (e: SecurityException) {
                return GraceExtensionResult.InvalidResponse("Updated entitlement failed verification")
            } catch (e: IllegalArgumentException) {
                return GraceExtensionResult.InvalidResponse("Updated entitlement is invalid")
            } catch (e: Exception) {
                return GraceExtensionResult.InvalidResponse("Updated entitlement could not be verified")
            }
            // Only the three paid Pro types can be extended. A trial_pro entitlement returned here
            // is refused.
            if (updated.licenceType !in setOf("monthly_pro", "six_month_pro", "annual_pro")) {
                return GraceExtensionResult.InvalidResponse("Licence service returned the wrong entitlement type")
            }
            val expiresAt = updated.expiresAt
            val graceUntil = updated.graceUntil
            // Both dates are required. After this check they are non-null for the comparisons
            // below.
            if (expiresAt == null || graceUntil == null) {
                return GraceExtensionResult.InvalidResponse("Updated entitlement has no grace period")
            }
            // The stored entitlement is loaded only after the network reply. If nothing is stored,
            // a successful server reply is still discarded.
            val current = LicenceStore.loadVerified(context)
                ?: return GraceExtensionResult.InvalidResponse("Current entitlement is unavailable")
            // The update may only advance the generation and push out the grace period of the stored entitlement.
            if (updated.entitlementId != current.entitlementId
                || updated.licenceType != current.licenceType
                || updated.devicePublicKey != current.devicePublicKey
                || updated.deviceKeyAlgorithm != current.deviceKeyAlgorithm
                || updated.validFrom != current.validFrom
                || updated.expiresAt != current.expiresAt
            ) {
                return GraceExtensionResult.InvalidResponse("Licence service returned a different entitlement")
            }
            // The generation must rise by exactly one. With a stored generation of 3, only 4 is
            // accepted; 3, which would be a replay, and 5 are both refused.
            if (updated.generation != current.generation + 1) {
                return GraceExtensionResult.InvalidResponse("Licence service returned an unexpected generation")
            }
            val currentGraceUntil = current.graceUntil
                ?: return GraceExtensionResult.InvalidResponse("Current entitlement has no grace period")
            // The new grace end must be strictly later, so an update that repeats the current
            // graceUntil is refused.
            if (!graceUntil.isAfter(currentGraceUntil)) {
                return GraceExtensionResult.InvalidResponse("Licence service did not extend the grace period")
            }
            // Saving happens only after all consistency checks pass, so a refused update leaves
            // the stored entitlement untouched.
            val saved = try {
                LicenceStore.saveVerified(context, entitlementJson)
            } catch (e: SecurityException) {
                return GraceExtensionResult.InvalidResponse("Updated entitlement failed verification")
            } catch (e: IllegalArgumentException) {
                return GraceExtensionResult.InvalidResponse("Updated entitlement is invalid")
            } catch (e: Exception) {
                return GraceExtensionResult.InvalidResponse("Updated entitlement could not be stored")
            }
            GraceExtensionResult.Success(saved)
        }
    }

    /**
     * Recovers an existing entitlement for this device key. The challenge and proof steps are the
     * same as for a trial. The reply must carry status recovered and an entitlement that verifies
     * and is bound to this device key and algorithm. Unlike the other two flows, no licence type
     * is required, so any verified type is stored.
     */
    fun recover(context: Context): RecoveryResult {
        val publicKey = try {
            DeviceIdentity.publicKeyBase64Url()
        } catch (e: Exception) {
            return RecoveryResult.InvalidResponse("Device identity is unavailable")
        }

        val challengeRequest = Request.Builder()
            .url(CHALLENGE_URL)
            .get()
            .header("Accept", "application/json")
            .build()

        val challengeResponse = try {
            client.newCall(challengeRequest).execute()
        } catch (e: IOException) {
            return RecoveryResult.NetworkError("Could not reach the licence service")
        } catch (e: Exception) {
            return RecoveryResult.NetworkError("Licence service connection failed")
        }

        // The same challenge checks as the other flows: 429, then a non-2xx code, an empty body,
        // bad JSON or a blank challenge.
        val challenge = challengeResponse.use { resp ->
            if (resp.code == 429) return RecoveryResult.Rejected("Too many attempts. Try again later.")
            if (resp.code !in 200..299) return RecoveryResult.ServerError("Licence service could not issue a challenge")
            val body = try { resp.body?.string().orEmpty() } catch (e: Exception) { "" }
            if (body.isBlank()) return RecoveryResult.InvalidResponse("Licence service returned an empty challenge")
            val json = try { JSONObject(body) } catch (e: Exception) { return RecoveryResult.InvalidResponse("Licence service returned an invalid challenge") }
            json.optString("challenge").trim().takeIf { it.isNotEmpty() } ?: return RecoveryResult.InvalidResponse("Licence service returned an invalid challenge")
        }

        val proof = try {
            DeviceIdentity.signActivationChallenge(challenge, publicKey)
        } catch (e: Exception) {
            return RecoveryResult.InvalidResponse("Could not prove device identity")
        }

        val body = JSONObject()
            .put("device_key_algorithm", "ecdsa-p256-sha256")
            .put("device_public_key", publicKey)
            .put("challenge", challenge)
            .put("proof", proof)
            .toString()

        // The body matches the trial request; only the recovery endpoint differs.
        val request = Request.Builder()
            .url(RECOVER_URL)
            .post(body.toRequestBody(JSON))
            .header("Accept", "application/json")
            .build()

        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            return RecoveryResult.NetworkError("Could not reach the licence service")
        } catch (e: Exception) {
            return RecoveryResult.NetworkError("Licence service connection failed")
        }

        return response.use { resp ->
            val responseBody = try { resp.body?.string().orEmpty() } catch (e: Exception) { "" }
            // 429 must precede the 4xx range. Any other 4xx here means the service found nothing
            // to recover for this key.
            when (resp.code) {
                429 -> return RecoveryResult.Rejected("Too many attempts. Try again later.")
                in 400..499 -> return RecoveryResult.Rejected("No recoverable licence was found for this device")
                !in 200..299 -> return RecoveryResult.ServerError("Licence service error")
            }
            if (responseBody.isBlank()) return RecoveryResult.InvalidResponse("Licence service returned an empty response")
            val json = try { JSONObject(responseBody) } catch (e: Exception) { return RecoveryResult.InvalidResponse("Licence service returned invalid JSON") }
            // Only status recovered is accepted.
            if (json.optString("status") != "recovered") return RecoveryResult.InvalidResponse("Licence service did not confirm recovery")
            val entitlement = json.optJSONObject("entitlement")
                ?: return RecoveryResult.InvalidResponse("Recovered entitlement is missing")
            val entitlementJson = entitlement.toString()
            val recovered = try {
                EntitlementVerifier.verify(entitlementJson)
            } catch (e: SecurityException) {
                return RecoveryResult.InvalidResponse("Recovered entitlement failed verification")
            } catch (e: IllegalArgumentException) {
                return RecoveryResult.InvalidResponse("Recovered entitlement is invalid")
            } catch (e: Exception) {
                return RecoveryResult.InvalidResponse("Recovered entitlement could not be verified")
            }
            // The entitlement must name this device's public key, compared as the exact Base64url
            // string sent in the request, and the fixed algorithm label. An entitlement that
            // verifies but belongs to another key is refused.
            if (recovered.devicePublicKey != publicKey || recovered.deviceKeyAlgorithm != "ecdsa-p256-sha256") {
                return RecoveryResult.InvalidResponse("Recovered entitlement belongs to a different device")
            }
            // Saving happens only after the device-binding check, so a mismatched entitlement is
            // never stored.
            val saved = try {
                LicenceStore.saveVerified(context, entitlementJson)
            } catch (e: SecurityException) {
                return RecoveryResult.InvalidResponse("Recovered entitlement failed verification")
            } catch (e: IllegalArgumentException) {
                return RecoveryResult.InvalidResponse("Recovered entitlement is invalid")
            } catch (e: Exception) {
                return RecoveryResult.InvalidResponse("Recovered entitlement could not be stored")
            }
            RecoveryResult.Success(saved)
        }
    }

    /**
     * Activates a licence from a user-supplied claim code. Apart from the trimmed claim code added
     * to the request body, the challenge and proof flow matches the other operations. The reply
     * must carry status activated and an entitlement object.
     */
    fun activate(
        context: Context,
        claimCode: String,
    ): ActivationResult {
        val cleanClaimCode = claimCode.trim()
        // A blank claim code is refused before any key access or network call. For example, "  "
        // trims to empty and returns Rejected.
        if (cleanClaimCode.isEmpty()) return ActivationResult.Rejected("Claim code is required")

        val publicKey = try {
            DeviceIdentity.publicKeyBase64Url()
        } catch (e: Exception) {
            return ActivationResult.InvalidResponse("Device identity is unavailable")
        }

        val challengeRequest = Request.Builder()
            .url(CHALLENGE_URL)
            .get()
            .header("Accept", "application/json")
            .build()

        val challengeResponse = try {
            client.newCall(challengeRequest).execute()
        } catch (e: IOException) {
            return ActivationResult.NetworkError("Could not reach the licence service")
        } catch (e: Exception) {
            return ActivationResult.NetworkError("Licence service connection failed")
        }

        val challenge = challengeResponse.use { resp ->
            if (resp.code == 429) return ActivationResult.Rejected("Too many activation attempts. Try again later.")
            if (resp.code !in 200..299) return ActivationResult.ServerError("Licence service could not issue an activation challenge")
            val body = try { resp.body?.string().orEmpty() } catch (e: Exception) { "" }
            if (body.isBlank()) return ActivationResult.InvalidResponse("Licence service returned an empty challenge")
            val json = try { JSONObject(body) } catch (e: Exception) { return ActivationResult.InvalidResponse("Licence service returned an invalid challenge") }
            json.optString("challenge").trim().takeIf { it.isNotEmpty() } ?: return ActivationResult.InvalidResponse("Licence service returned an invalid challenge")
        }

        val proof = try {
            DeviceIdentity.signActivationChallenge(challenge, publicKey)
        } catch (e: Exception) {
            return ActivationResult.InvalidResponse("Could not prove device identity")
        }

        // Only the activation body carries the trimmed claim code. The other four fields match the
        // other operations.
        val body = JSONObject()
            .put("claim_code", cleanClaimCode)
            .put("device_key_algorithm", "ecdsa-p256-sha256")
            .put("device_public_key", publicKey)
            .put("challenge", challenge)
            .put("proof", proof)
            .toString()

        // POSTs to the activation endpoint; failures from execute() split into IOException and
        // other exceptions as elsewhere.
        val request = Request.Builder()
            .url(ACTIVATE_URL)
            .post(body.toRequestBody(JSON))
            .header("Accept", "application/json")
            .build()

        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            return ActivationResult.NetworkError("Could not reach the licence service")
        } catch (e: Exception) {
            return ActivationResult.NetworkError("Licence service connection failed")
        }

        return response.use { resp ->
            val responseBody = try { resp.body?.string().orEmpty() } catch (e: Exception) { "" }
            // 429 must precede the 4xx range. Any other 4xx means the claim code was refused.
            when (resp.code) {
                429 -> return ActivationResult.Rejected("Too many activation attempts. Try again later.")
                in 400..499 -> return ActivationResult.Rejected("Claim code was not accepted")
                !in 200..299 -> return ActivationResult.ServerError("Licence service error")
            }
            if (responseBody.isBlank()) return ActivationResult.InvalidResponse("Licence service returned an empty response")
            val json = try { JSONObject(responseBody) } catch (e: Exception) { return ActivationResult.InvalidResponse("Licence service returned invalid JSON") }
            // Only status activated is accepted.
            if (json.optString("status") != "activated") return ActivationResult.InvalidResponse("Licence service did not confirm activation")
            val entitlement = json.optJSONObject("entitlement")
                ?: return ActivationResult.InvalidResponse("Licence entitlement is missing")
            val entitlementJson = entitlement.toString()
            // This flow passes the entitlement straight to LicenceStore.saveVerified, with no
            // separate verify, type or device check here. The SecurityException and
            // IllegalArgumentException thrown by saveVerified map to the messages below.
            val saved = try {
                LicenceStore.saveVerified(context, entitlementJson)
            } catch (e: SecurityException) {
                return ActivationResult.InvalidResponse("Licence entitlement failed verification")
            } catch (e: IllegalArgumentException) {
                return ActivationResult.InvalidResponse("Licence entitlement is invalid")
            } catch (e: Exception) {
                return ActivationResult.InvalidResponse("Licence entitlement could not be stored")
            }
            // Success carries the entitlement as returned by saveVerified.
            ActivationResult.Success(saved)
        }
    }
}
