/*
 * Keeps small string values, such as settings and the account session, in the app's private
 * storage, under one name per store. A null value removes the key.
 */
package com.syvario.core

import android.content.Context

class SecureStore(context: Context, name: String) {
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun get(key: String): String? = prefs.getString(key, null)

    fun set(key: String, value: String?) { prefs.edit().putString(key, value).apply() }
}
