package dev.eltator.huaweitriplogger

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration

/**
 * Stand-in for the device's key store, which Robolectric lacks: a java.security provider named
 * AndroidKeyStore that keeps software EC key pairs in memory, made by a key pair generator that
 * accepts KeyGenParameterSpec.
 */
class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "Software stand-in for AndroidKeyStore") {
    private class Entry(val privateKey: PrivateKey, val certificate: Certificate)

    /** Carries the public key where the device would hand out a self-signed certificate. */
    private class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = Unit
        override fun verify(key: PublicKey, sigProvider: String?) = Unit
        override fun toString() = "Certificate for $key"
        override fun getPublicKey(): PublicKey = key
    }

    private val keyEntries = Collections.synchronizedMap(mutableMapOf<String, Entry>())

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Store()
        })
        putService(object : Service(this, "KeyPairGenerator", "EC", Generator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Generator()
        })
    }

    private inner class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keyEntries[alias]?.privateKey
        override fun engineGetCertificate(alias: String): Certificate? = keyEntries[alias]?.certificate
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            keyEntries[alias]?.let { arrayOf(it.certificate) }
        /**
         * AndroidKeyStore returns the date the key was created, while this stub gives the current
         * time on every call.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in keyEntries) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>) {
            keyEntries[alias] = Entry(key as PrivateKey, chain.first())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>) =
            throw UnsupportedOperationException()
        /**
         * This stub throws for certificate entries and never reports one, whereas AndroidKeyStore
         * accepts trusted certificate entries.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keyEntries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keyEntries.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = alias in keyEntries
        override fun engineSize(): Int = keyEntries.size
        override fun engineIsKeyEntry(alias: String): Boolean = alias in keyEntries
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            keyEntries.entries.firstOrNull { it.value.certificate == cert }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    private inner class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("Use KeyGenParameterSpec")

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("KeyGenParameterSpec required")
        }

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "Generator not initialised" }
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
            // Only the spec's alias and algorithm parameters are used, so the purposes, digests
            // and user-authentication limits that AndroidKeyStore enforces on the key are ignored
            // here.
            keyEntries[spec.keystoreAlias] = Entry(pair.private, KeyCertificate(pair.public))
            return pair
        }
    }
}
