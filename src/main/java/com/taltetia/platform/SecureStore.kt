package com.taltetia.platform

import android.content.Context

/** The app's private key-value store; "" stands for an absent key. */
class SecureStore(context: Context) {
    private val preferences = context.getSharedPreferences("taltetia", Context.MODE_PRIVATE)

    operator fun get(key: String): String = preferences.getString(key, null) ?: ""
    fun put(key: String, value: String) { preferences.edit().putString(key, value).commit() }
    operator fun set(key: String, value: String) = put(key, value)
    fun clear() { preferences.edit().clear().commit() }

    companion object { val lock = Any() }
}
