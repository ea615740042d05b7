package com.renmeza.shengxuebao

import android.content.SharedPreferences
import android.util.Base64

class SharedPreferencesPageCacheDisk(private val activity: MainActivity) : PageCacheDisk {
    private val prefs: SharedPreferences
        get() = activity.getSharedPreferences("sxb_android_page_cache", 0)

    override fun save(key: String, bytes: ByteArray) {
        // Flag 2 is Base64.NO_WRAP; load must decode with the same flag.
        prefs.edit().putString(key, Base64.encodeToString(bytes, 2)).apply()
    }

    override fun load(key: String): ByteArray? {
        val raw = prefs.getString(key, null) ?: return null
        // An undecodable stored value counts as a cache miss.
        return try { Base64.decode(raw, 2) } catch (e: Throwable) { null }
    }

    override fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    override fun clear() {
        // This wipes every key in this preferences file.
        prefs.edit().clear().apply()
    }
}
