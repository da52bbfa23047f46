/*
 * Stores Serializable values as Gson JSON strings in an encrypted preferences file, with keys
 * encrypted by AES256-SIV and values by AES256-GCM under an AES256-GCM master key.
 * createSecureSharedPreferences must run before write or read, because both use the lateinit
 * preferences field and would throw otherwise.
 */
package tr.com.ixtetra.core.sharedpref

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import java.io.Serializable
import tr.com.ixtetra.core.Constants

object EncryptedSharedPrefManager {

    private val gson = Gson()

    private lateinit var sharedPreferences: SharedPreferences

    private lateinit var masterKey: MasterKey

    fun createSecureSharedPreferences(applicationContext: Context) {
        masterKey = MasterKey.Builder(applicationContext,
            MasterKey.DEFAULT_MASTER_KEY_ALIAS)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        sharedPreferences = EncryptedSharedPreferences.create(applicationContext,
            Constants.SHARED_PREF_FILE_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
    }

    fun <T : Serializable> write(key: String, value: T) {
        with(sharedPreferences.edit()) {
            putString(key, gson.toJson(value))
            apply()
        }
    }

    /**
     * Returns null when the key is absent; otherwise Gson parses the stored string back into
     * classType.
     */
    fun <T : Serializable> read(key: String, classType: Class<T>): T? {
        return sharedPreferences.getString(key, null)?.let {
            gson.fromJson(it, classType)
        }
    }
}
