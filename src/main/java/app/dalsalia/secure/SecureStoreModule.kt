/*
 * Keeps string values for the JavaScript side in a private SharedPreferences file, each encrypted
 * with AES-GCM under a single AndroidKeyStore key. set encrypts and writes, get reads and
 * decrypts, remove deletes, and isAvailable checks the key. Every crypto path goes through key(),
 * so the first such call may create the key.
 */
package app.dalsalia.secure

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Stores string values in SharedPreferences, sealed with AES-GCM under an
 * AndroidKeyStore key. Each stored value is Base64(IV || ciphertext).
 */
class SecureStoreModule(context: ReactApplicationContext) :
        ReactContextBaseJavaModule(context) {

    /**
     * React Native exposes the module to JavaScript under this name.
     */
    override fun getName(): String = NAME

    private val prefs: SharedPreferences =
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Loads the keystore on each call and reuses the secret key under KEY_ALIAS. Only when no
     * entry exists does it generate an AES/GCM key, which the keystore keeps for later calls;
     * values sealed under an earlier key no longer decrypt, so get drops them.
     */
    private fun key(): SecretKey {
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (ks.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }
        val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        kg.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(false)
                .build()
        )
        return kg.generateKey()
    }

    @ReactMethod
    fun isAvailable(promise: Promise) {
        // Resolves true when the key exists or could be created, so the first call also creates
        // it.
        promise.resolve(runCatching { key() }.isSuccess)
    }

    @ReactMethod
    fun get(storeKey: String, promise: Promise) {
        val sealed = prefs.getString(storeKey, null)
        if (sealed == null) {
            promise.resolve(null)
            return
        }
        try {
            val raw = Base64.decode(sealed, Base64.NO_WRAP)
            // A stored value shorter than IV_BYTES makes copyOfRange throw, which lands in the
            // catch below.
            val iv = raw.copyOfRange(0, IV_BYTES)
            val ct = raw.copyOfRange(IV_BYTES, raw.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(GCM_TAG_BITS, iv))
            promise.resolve(String(cipher.doFinal(ct), Charsets.UTF_8))
        } catch (e: Exception) {
            // An entry that can't be read is dropped and reported as missing.
            prefs.edit().remove(storeKey).apply()
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun set(storeKey: String, value: String, promise: Promise) {
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed, so the cipher picks a fresh one, read back from cipher.iv. For
            // "abc": 12 IV bytes, 3 ciphertext bytes and a 16-byte tag give 31 bytes, stored as 44
            // Base64 characters.
            cipher.init(Cipher.ENCRYPT_MODE, key())
            val sealed =
                    cipher.iv + cipher.doFinal(value.toByteArray(Charsets.UTF_8))
            prefs.edit().putString(storeKey, Base64.encodeToString(sealed, Base64.NO_WRAP))
                    .commit()
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("secure_store_write_failed", e)
        }
    }

    @ReactMethod
    fun remove(storeKey: String, promise: Promise) {
        prefs.edit().remove(storeKey).commit()
        promise.resolve(null)
    }

    private companion object {
        const val NAME = "DalsaLiaSecureStore"
        const val KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "app.dalsalia.session"
        const val PREFS = "dalsalia.secure"
        /**
         * get splits stored bytes at this offset, so it must match the IV length the cipher
         * produces in set.
         */
        const val IV_BYTES = 12
        const val GCM_TAG_BITS = 128
    }
}
