/*
 * Keeps values by key in a memory map, each tagged with a scope and its store time, and mirrors
 * serializable ones to an optional disk store. Reads check memory first, then restore from disk
 * into memory. A fetch cycle runs shouldPrefetch, beginFetch, put, then endFetch. Every public
 * method is synchronized, so map, set and disk calls never overlap.
 */
package com.renmeza.shengxuebao

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

class PageCache(
    private val now: () -> Long = { System.currentTimeMillis() },
    private val disk: PageCacheDisk? = null,
) {
    private val memory = HashMap<String, Entry>()
    private val inFlight = HashSet<String>()

    @Synchronized
    fun put(key: String, scope: String, value: Any) {
        val entry = Entry(value, scope, now())
        memory[key] = entry
        persist(key, entry)
    }

    @Synchronized
    @Suppress("UNCHECKED_CAST")
    fun <T> peek(key: String, scope: String): T? {
        val entry = resolve(key) ?: return null
        // A key stored under another scope reads as absent rather than as that scope's value.
        if (entry.scope != scope) return null
        return entry.value as T?
    }

    @Synchronized
    fun isFresh(key: String, scope: String, ttlMillis: Long): Boolean {
        val entry = resolve(key) ?: return false
        // The bound is inclusive: stored at 1000 with ttl 500, the entry is fresh at 1500 and
        // stale at 1501.
        return entry.scope == scope && (now() - entry.storedAt) <= ttlMillis
    }

    @Synchronized
    fun beginFetch(key: String): Boolean = inFlight.add(key)

    @Synchronized
    fun endFetch(key: String) {
        inFlight.remove(key)
    }

    @Synchronized
    fun shouldPrefetch(key: String, scope: String, ttlMillis: Long): Boolean {
        // A key being fetched is never reported for prefetch, even when stale.
        if (key in inFlight) return false
        return !isFresh(key, scope, ttlMillis)
    }

    @Synchronized
    fun invalidate(key: String) {
        memory.remove(key)
        disk?.remove(key)
    }

    @Synchronized
    fun clearAll() {
        memory.clear()
        // Fetch marks are dropped too, so beginFetch can succeed again while an earlier fetch
        // still runs.
        inFlight.clear()
        disk?.clear()
    }

    private fun resolve(key: String): Entry? {
        memory[key]?.let { return it }
        val restored = diskLoad(key)
        // Caching the restored entry means later reads of this key skip deserialization.
        if (restored != null) memory[key] = restored
        return restored
    }

    // Only serializable values reach the disk; a value that is not, or whose write fails, drops
    // the key's older disk copy so that a restart cannot bring it back.
    private fun persist(key: String, entry: Entry) {
        val store = disk ?: return
        // Returns Unit from remove, so the write below is skipped.
        if (entry.value !is Serializable) return store.remove(key)
        runCatching {
            val bytes = ByteArrayOutputStream().use { buffer ->
                ObjectOutputStream(buffer).use { it.writeObject(entry) }
                buffer.toByteArray()
            }
            store.save(key, bytes)
        }.onFailure { runCatching { store.remove(key) } }
    }

    // An entry that cannot be read back is dropped from the disk.
    private fun diskLoad(key: String): Entry? {
        val store = disk ?: return null
        val bytes = store.load(key) ?: return null
        return runCatching {
            ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() as? Entry }
        }.getOrElse {
            store.remove(key)
            null
        }
    }

    private class Entry(
        val value: Any,
        val scope: String,
        val storedAt: Long,
    ) : Serializable {
        companion object {
            private const val serialVersionUID = 1L
        }
    }
}
