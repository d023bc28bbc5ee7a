/*
 * Keeps SIP account settings and the update endpoint in EncryptedSharedPreferences, with key names
 * encrypted by AES256-SIV and values by AES256-GCM under a MasterKey. Every property reads and
 * writes through the single prefs instance; setters use apply, so the disk write is asynchronous
 * while later reads in the same process already see the new value.
 */
package com.galdeno.softphone

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SecurePrefs(context: Context) {

    private val prefs: SharedPreferences = run {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        EncryptedSharedPreferences.create(
            context,
            "nestor_sip_secure_prefs",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * The getter returns the built-in default domain when none is stored; the setter trims
     * whitespace.
     */
    var sipDomain: String
        get() = prefs.getString("sip_domain", "pbx.softline.example") ?: "pbx.softline.example"
        set(value) = prefs.edit().putString("sip_domain", value.trim()).apply()

    var sipPort: Int
        get() = prefs.getInt("", BuildConfig.DEFAULT_SIP_TLS_PORT)
        set(value) = prefs.edit().putInt("", value).apply()

    var sipUsername: String
        get() = prefs.getString("sip_username", "") ?: ""
        set(value) = prefs.edit().putString("sip_username", value.trim()).apply()

    /**
     * The password is stored untrimmed, unlike the username, so leading or trailing spaces are
     * kept.
     */
    var sipPassword: String
        get() = prefs.getString("sip_password", "") ?: ""
        set(value) = prefs.edit().putString("sip_password", value).apply()

    /** OTA güncelleme endpoint adresi */
    var otaBaseUrl: String
        get() = prefs.getString("ota_base_url", "https://panel.softline.example") ?: "https://panel.softline.example"
        set(value) = prefs.edit().putString("ota_base_url", value.trim().trimEnd('/')).apply()

    /**
     * This is true only when username, password and domain are all non-blank.
     */
    val hasCredentials: Boolean get() = sipUsername.isNotBlank() && sipPassword.isNotBlank() && sipDomain.isNotBlank()

    /**
     * Only the username and password are removed; the domain, port and update URL stay in place.
     */
    fun clearCredentials() {
        prefs.edit()
            .remove("sip_username")
            .remove("sip_password")
            .apply()
    }
}
