package com.taltetia.platform

import android.content.Context

/** The app's private key-value store, one per profile ("motorista", which tracking uses, or "pais"); "" stands for an absent key. */
class SecureStore(context: Context, profile: String = "motorista") {
    private val preferences = context.getSharedPreferences("taltetia-$profile", Context.MODE_PRIVATE)

    operator fun get(key: String): String = preferences.getString(key, null) ?: ""
    fun put(key: String, value: String) { preferences.edit().putString(key, value).apply() }
    operator fun set(key: String, value: String) = put(key, value)
    /** Ends the session: what belongs to the phone (the remembered e-mail, the welcome seen) stays. */
    fun clear() { val editor = preferences.edit(); (preferences.all.keys - setOf("login_email", "welcome_seen")).forEach { editor.remove(it) }; editor.apply() }

    companion object { val lock = Any() }
}
