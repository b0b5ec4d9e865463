/*
 * Test stand-in for the Android Keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" with a KeyStore that keeps entries in a process-wide map and an AES
 * KeyGenerator that stores a real AES key under the KeyGenParameterSpec alias.
 */
package ad.elo.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object FakeAndroidKeyStore {

    private const val NAME = "AndroidKeyStore"

    /** Keys by alias, shared by every KeyStore instance in the process. */
    internal val entries = ConcurrentHashMap<String, Key>()

    /** Registers the provider once; later calls do nothing. */
    @Synchronized
    fun install() {
        if (Security.getProvider(NAME) != null) return
        Security.addProvider(FakeProvider())
    }

    class FakeProvider : Provider(NAME, "1.0", "Fake AndroidKeyStore for tests") {
        init {
            put("KeyStore.$NAME", FakeKeyStoreSpi::class.java.name)
            put("KeyGenerator.AES", FakeAesKeyGeneratorSpi::class.java.name)
        }
    }

    class FakeKeyStoreSpi : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}

        override fun engineStore(stream: OutputStream?, password: CharArray?) {
            throw UnsupportedOperationException()
        }

        /**
         * This returns the stored key itself, whose getEncoded gives the raw bytes; Android
         * Keystore keys return null there.
         */
        override fun engineGetKey(alias: String?, password: CharArray?): Key? = alias?.let { entries[it] }

        override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias!!] = key!!
        }

        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) {
            throw UnsupportedOperationException()
        }

        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) {
            throw UnsupportedOperationException()
        }

        override fun engineDeleteEntry(alias: String?) {
            if (alias != null) entries.remove(alias)
        }

        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null

        override fun engineGetCertificate(alias: String?): Certificate? = null

        override fun engineGetCertificateAlias(cert: Certificate?): String? = null

        /**
         * This gives the time of the call, whereas the Android Keystore gives the time the entry
         * was made.
         */
        override fun engineGetCreationDate(alias: String?): Date? = if (engineContainsAlias(alias)) Date() else null

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())

        override fun engineContainsAlias(alias: String?): Boolean = alias != null && entries.containsKey(alias)

        override fun engineSize(): Int = entries.size

        override fun engineIsKeyEntry(alias: String?): Boolean = engineContainsAlias(alias)

        override fun engineIsCertificateEntry(alias: String?): Boolean = false
    }

    class FakeAesKeyGeneratorSpi : KeyGeneratorSpi() {
        private var alias: String? = null

        override fun engineInit(random: SecureRandom?) {
            throw UnsupportedOperationException()
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) {
            throw UnsupportedOperationException()
        }

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Read by reflection: with several Robolectric sandboxes the spec may come from a
            // different class loader than this provider.
            alias = params!!.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        }

        /**
         * This always makes a 256-bit key and ignores every spec field but the alias, whereas the
         * Android Keystore applies the spec's size and enforces its purposes and modes.
         */
        override fun engineGenerateKey(): SecretKey {
            val name = checkNotNull(alias) { "KeyGenerator not initialised with a KeyGenParameterSpec" }
            val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
            entries[name] = key
            return key
        }
    }
}
