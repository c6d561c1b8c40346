/*
 * Robolectric tests for the secure store module, using the AndroidKeyStore provider installed
 * before each test. The module is available only while that provider is present, and values
 * round-trip through set, get and remove. Each stored preference is Base64 of a 12-byte GCM IV
 * followed by the ciphertext under the alias app.dalsalia.session. Entries that are too short or
 * fail to decrypt resolve null and are deleted.
 */
package app.dalsalia.secure

import android.content.Context
import android.util.Base64
import app.dalsalia.usage.resolved
import com.facebook.react.bridge.ReactApplicationContext
import java.security.KeyStore
import java.security.Security
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.AndroidKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class SecureStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the preferences file the module writes; the tests read it directly to inspect stored
     * entries and to alter them.
     */
    private val prefs = app.getSharedPreferences("dalsalia.secure", Context.MODE_PRIVATE)

    /**
     * This runs before every test, so a provider that one test removes is installed again for the
     * next.
     */
    @Before
    fun install() = AndroidKeyStoreProvider.install()

    /**
     * Each call builds a new module, so a test that calls it twice shows that stored state
     * outlives one instance.
     */
    private fun module() =
        SecureStorePackage().createNativeModules(ReactApplicationContext(app))[0] as SecureStoreModule

    @Test
    fun availableOnlyWithTheKeyStore() {
        assertEquals(true, resolved { module().isAvailable(it) })
        Security.removeProvider("AndroidKeyStore")
        assertEquals(false, resolved { module().isAvailable(it) })
    }

    @Test
    fun setGetReplaceAndRemove() {
        val m = module()
        assertNull(resolved { m.get("missing", it) })
        resolved { m.set("token", "first", it) }
        assertEquals("first", resolved { m.get("token", it) })
        resolved { m.set("token", "second", it) }
        assertEquals("second", resolved { m.get("token", it) })
        resolved { m.remove("token", it) }
        assertNull(resolved { m.get("token", it) })
    }

    @Test
    fun storedValueIsIvThenSealedText() {
        resolved { module().set("token", "plain-secret", it) }
        val stored = prefs.getString("token", null)!!
        assertFalse(stored.contains("plain-secret"))
        val raw = Base64.decode(stored, Base64.NO_WRAP)
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val key = (ks.getEntry("app.dalsalia.session", null) as KeyStore.SecretKeyEntry).secretKey
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The tag is 128 bits. The first 12 bytes are the IV, and the rest is ciphertext with the
        // GCM tag appended, which is the layout Cipher produces for GCM.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, raw.copyOfRange(0, 12)))
        assertEquals("plain-secret", String(cipher.doFinal(raw.copyOfRange(12, raw.size))))
    }

    @Test
    fun unreadableEntriesResolveNullAndAreDropped() {
        val m = module()
        resolved { m.set("altered", "value", it) }
        val raw = Base64.decode(prefs.getString("altered", null), Base64.NO_WRAP)
        // Changing the last byte alters the GCM tag, so decryption fails authentication.
        raw[raw.size - 1] = (raw[raw.size - 1] + 1).toByte()
        prefs.edit().putString("altered", Base64.encodeToString(raw, Base64.NO_WRAP))
            .putString("short", Base64.encodeToString(ByteArray(11), Base64.NO_WRAP)).commit()
        for (name in listOf("altered", "short")) {
            assertNull(resolved { m.get(name, it) })
            assertFalse(prefs.contains(name))
        }
    }

    @Test
    fun newModuleReusesTheKey() {
        resolved { module().set("token", "kept", it) }
        // The second module finds the key already under the alias and decrypts what the first
        // module stored.
        assertEquals("kept", resolved { module().get("token", it) })
    }
}
