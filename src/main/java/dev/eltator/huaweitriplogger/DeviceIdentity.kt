/*
 * Keeps one P-256 ECDSA key pair in the Android Keystore under a fixed alias, creating it on first
 * use. Both the public-key export and challenge signing go through getOrCreateKeyPair, which
 * checks the key's algorithm and curve size before handing it out. The signed message joins a
 * fixed label, the challenge, the algorithm name and the public key in length-prefixed form. Both
 * outputs are URL-safe Base64 with no padding or line breaks.
 */
package dev.eltator.huaweitriplogger

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

internal object DeviceIdentity {
    const val ALGORITHM = "ecdsa-p256-sha256"
    private const val KEY_ALIAS = "triplogger_device_identity_v1"
    private const val KEYSTORE = "AndroidKeyStore"

    /**
     * Synchronized so that two concurrent first calls cannot both generate a key under the alias.
     * A complete existing pair is validated and reused. A partial entry, where the alias exists
     * but the key or the certificate is missing, throws instead of being overwritten. A new key is
     * generated only when the alias is entirely absent.
     */
    @Synchronized
    fun getOrCreateKeyPair(): KeyPair {
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        // If the alias holds some other entry type, the cast yields null and the alias check below
        // rejects it as incomplete.
        val existingPrivate = keyStore.getKey(KEY_ALIAS, null) as? PrivateKey
        val existingPublic = keyStore.getCertificate(KEY_ALIAS)?.publicKey
        if (existingPrivate != null && existingPublic != null) {
            validatePublicKey(existingPublic)
            return KeyPair(existingPublic, existingPrivate)
        }
        if (keyStore.containsAlias(KEY_ALIAS) || existingPrivate != null || existingPublic != null) {
            throw IllegalStateException("TripLogger device identity is incomplete")
        }
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE)
        // Restricts the key to signing and verifying with SHA-256 on secp256r1, which matches
        // SHA256withECDSA below and the ALGORITHM label.
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        ).setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .build()
        generator.initialize(spec)
        return generator.generateKeyPair().also { validatePublicKey(it.public) }
    }

    fun publicKeyBase64Url(): String {
        val encoded = getOrCreateKeyPair().public.encoded
            ?: throw IllegalStateException("Device public key is not exportable")
        return Base64.encodeToString(encoded, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    /**
     * Lengths count UTF-8 bytes, so "abc" becomes "3:abc", and a field containing a two-byte
     * character counts it as 2.
     */
    fun signActivationChallenge(challenge: String, devicePublicKey: String): String {
        require(challenge.isNotBlank()) { "Activation challenge is required" }
        require(devicePublicKey.isNotBlank()) { "Device public key is required" }
        // Each field is prefixed with its UTF-8 byte length and a colon.
        val message = listOf(
            "TripLogger-Activation-Proof-v2", challenge, ALGORITHM, devicePublicKey
        ).joinToString(separator = "") { field ->
            "${field.toByteArray(Charsets.UTF_8).size}:$field"
        }.toByteArray(Charsets.UTF_8)
        // Signing can create the key pair if none exists yet, and it throws if the stored identity
        // is incomplete.
        val privateKey = getOrCreateKeyPair().private
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(privateKey)
            update(message)
            sign()
        }
        return Base64.encodeToString(signature, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    /**
     * Accepts only EC keys whose curve field is 256 bits; both check and error throw
     * IllegalStateException.
     */
    private fun validatePublicKey(publicKey: PublicKey) {
        check(publicKey.algorithm.equals("EC", ignoreCase = true)) {
            "TripLogger device identity is not EC"
        }
        val ecKey = publicKey as? ECPublicKey
            ?: error("TripLogger device identity is not an EC public key")
        check(ecKey.params.curve.field.fieldSize == 256) {
            "TripLogger device identity is not P-256"
        }
    }
}
