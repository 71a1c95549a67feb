/*
 * Keeps the login session and the client's profile in one private SharedPreferences file. `save`
 * writes the token with the user's name and email, and `saveClientProfile` writes name and phone
 * separately. Writes use `apply`, so they show up in reads at once while reaching disk in the
 * background.
 */
package com.cytabex.mobile

import android.content.Context
import android.content.SharedPreferences

class SessionStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("cytabex_mobile_session", Context.MODE_PRIVATE)

    fun save(token: String, userName: String, userEmail: String) {
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_USER_NAME, userName)
            .putString(KEY_USER_EMAIL, userEmail)
            .apply()
    }

    fun saveClientProfile(name: String, phone: String) {
        prefs.edit()
            .putString(KEY_CLIENT_NAME, name)
            .putString(KEY_CLIENT_PHONE, phone)
            .apply()
    }

    /**
     * Removes every key in the file, the client profile included.
     */
    fun clear() {
        prefs.edit().clear().apply()
    }

    /**
     * A key that was never written reads as "", and `orEmpty` also covers the platform's nullable
     * return.
     */
    fun token(): String = prefs.getString(KEY_TOKEN, "").orEmpty()
    fun userName(): String = prefs.getString(KEY_USER_NAME, "").orEmpty()
    fun userEmail(): String = prefs.getString(KEY_USER_EMAIL, "").orEmpty()
    fun clientName(): String = prefs.getString(KEY_CLIENT_NAME, "").orEmpty()
    fun clientPhone(): String = prefs.getString(KEY_CLIENT_PHONE, "").orEmpty()

    companion object {
        private const val KEY_TOKEN = "token"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_USER_EMAIL = "user_email"
        private const val KEY_CLIENT_NAME = "client_name"
        private const val KEY_CLIENT_PHONE = "client_phone"
    }
}
