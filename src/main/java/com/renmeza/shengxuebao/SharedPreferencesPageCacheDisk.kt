/*
 * Keeps byte arrays as Base64 text in one private SharedPreferences file named by
 * pageCachePrefsName, using the caller's key as the preference key.
 */
package com.renmeza.shengxuebao

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

class SharedPreferencesPageCacheDisk(private val activity: MainActivity) : PageCacheDisk {
    /**
     * Looked up again on every access, not cached in a field.
     */
    private val prefs: SharedPreferences
        get() = activity.getSharedPreferences(pageCachePrefsName, Context.MODE_PRIVATE)

    override fun save(key: String, bytes: ByteArray) {
        // Load must decode with the same flag.
        prefs.edit().putString(key, Base64.encodeToString(bytes, Base64.NO_WRAP)).apply()
    }

    override fun load(key: String): ByteArray? {
        val raw = prefs.getString(key, null) ?: return null
        // A stored string that fails to decode is returned as null, the same as a missing key.
        return try { Base64.decode(raw, Base64.NO_WRAP) } catch (e: Throwable) { null }
    }

    override fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    override fun clear() {
        // Clears every key in that preferences file.
        prefs.edit().clear().apply()
    }
}
