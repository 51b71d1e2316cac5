/*
 * Persists the login session in a private SharedPreferences file. saveLogin copies the token and
 * the user's name, role and phone from a login JSON response. The getters read them back, giving
 * an empty string for anything absent, and clear wipes everything.
 */
package com.caltanix.aula

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.JsonObject

class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("caltanix_session", Context.MODE_PRIVATE)

    val token: String get() = prefs.getString("token", "") ?: ""
    val name: String get() = prefs.getString("name", "") ?: ""
    val role: String get() = prefs.getString("role", "") ?: ""
    val phone: String get() = prefs.getString("phone", "") ?: ""

    /**
     * A session counts only when a non-blank token was stored, so a response without a token, or
     * clear, makes this false.
     */
    fun hasSession(): Boolean = token.isNotBlank()

    fun saveLogin(response: JsonObject) {
        val user = response.getAsJsonObject("user")
        prefs.edit()
            .putString("token", response.get("token")?.asString ?: "")
            .putString("name", user?.get("name")?.asString ?: "")
            .putString("role", user?.get("role")?.asString ?: "")
            .putString("phone", user?.get("phone")?.asString ?: "")
            .apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
