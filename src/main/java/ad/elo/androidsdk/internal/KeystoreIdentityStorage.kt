/*
 * Keeps one identity record across app restarts by turning it into JSON, encrypting it with an
 * AES-GCM key held in the Android Keystore, and storing the IV and ciphertext as a single string
 * in private SharedPreferences. save creates the key the first time it is needed, then encrypts
 * and writes. load runs the same steps in reverse and returns null if any piece is missing or any
 * step throws. clear removes only the stored string and leaves the key in the keystore.
 */
package ad.elo.androidsdk.internal

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/** [IdentityStorage] using SharedPreferences and an AES-GCM key in the AndroidKeyStore. */
class KeystoreIdentityStorage(context: Context) : IdentityStorage {

    private val appContext: Context = context.applicationContext

    /**
     * Every failure inside runCatching becomes null through getOrNull. This covers bad Base64, a
     * missing or replaced key, and ciphertext whose GCM tag does not verify.
     */
    override fun load(): IdentityRecord? = runCatching {
        val stored = prefs().getString(KEY_RECORD, null) ?: return null
        val parts = stored.split(SEPARATOR)
        // Base64 output never contains ':', so a value written by save always splits into exactly
        // two parts; anything else is treated as absent.
        if (parts.size != 2) return null
        val iv = Base64.decode(parts[0], Base64.NO_WRAP)
        val encrypted = Base64.decode(parts[1], Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // Without a key the stored data cannot be read, so load returns null instead of creating a
        // new key, which would never decrypt it.
        cipher.init(Cipher.DECRYPT_MODE, existingKey() ?: return null, GCMParameterSpec(TAG_BITS, iv))
        decode(String(cipher.doFinal(encrypted), Charsets.UTF_8))
    }.getOrNull()

    override fun save(record: IdentityRecord) {
        runCatching {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // No IV is passed, so the cipher chooses a fresh random one; it is read back from
            // cipher.iv so that load can use it.
            cipher.init(Cipher.ENCRYPT_MODE, existingKey() ?: generateKey())
            val encrypted = cipher.doFinal(encode(record).toByteArray(Charsets.UTF_8))
            // Stored as "<iv>:<ciphertext>", both Base64 without line breaks.
            val value = Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + SEPARATOR +
                    Base64.encodeToString(encrypted, Base64.NO_WRAP)
            // apply writes to disk in the background, so a failed disk write is not caught by
            // onFailure.
            prefs().edit().putString(KEY_RECORD, value).apply()
        }.onFailure {
            EloLogger.warn("Elo could not persist identity: ${it.message}")
        }
    }

    override fun clear() {
        // Failures are ignored without any log message.
        runCatching { prefs().edit().remove(KEY_RECORD).apply() }
    }

    private fun prefs(): SharedPreferences =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun existingKey(): SecretKey? {
        // The AndroidKeyStore must be loaded, with a null parameter, before getKey can be called.
        val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        return (store.getKey(KEY_ALIAS, null) as? SecretKey)
    }

    private fun generateKey(): SecretKey = KeyGenerator
        .getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        .run {
            // GCM mode with no padding must match TRANSFORMATION, or cipher.init rejects the key.
            init(
                KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build(),
            )
            generateKey()
        }

    /**
     * Null fields are left out, so decode sees them as missing keys and rebuilds them as null.
     */
    private fun encode(record: IdentityRecord): String = JSONObject().apply {
        record.userIdentifier?.let { put("userIdentifier", it) }
        record.age?.let { put("age", it) }
        record.gender?.let { put("gender", it) }
        record.email?.let { put("email", it) }
        record.phone?.let { put("phone", it) }
    }.toString()

    private fun decode(json: String): IdentityRecord = JSONObject(json).let {
        IdentityRecord(
            userIdentifier = it.optStringOrNull("userIdentifier"),
            age = if (it.has("age")) it.optInt("age") else null,
            gender = it.optStringOrNull("gender"),
            email = it.optStringOrNull("email"),
            phone = it.optStringOrNull("phone"),
        )
    }

    /**
     * A JSON null counts as absent, because optString would otherwise return the text "null".
     */
    private fun JSONObject.optStringOrNull(key: String): String? =
        if (has(key) && !isNull(key)) optString(key) else null

    private companion object {
        const val PREFS_NAME = "elo_sdk_identity"
        const val KEY_RECORD = "identity"
        const val KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "elo_sdk_identity_key"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val TAG_BITS = 128
        const val SEPARATOR = ":"
    }
}
