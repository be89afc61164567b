package app.msgview

// Remembers up to cap keys; when full, the oldest key is dropped.
class OncePer<K>(private val cap: Int = 64) {
    private val seen = LinkedHashSet<K>()

    @Synchronized
    fun first(key: K): Boolean {
        // True only the first time a key is seen while it is still remembered.
        if (!seen.add(key)) return false
        if (seen.size > cap) seen.remove(seen.first())
        return true
    }
}
