/*
 * Byte storage by key that PageCache uses to keep entries across restarts.
 */
package com.renmeza.shengxuebao

interface PageCacheDisk {
    fun load(key: String): ByteArray?
    fun save(key: String, bytes: ByteArray)
    fun remove(key: String)
    fun clear()
}
