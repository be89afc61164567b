package app.msgview

import java.io.File
import java.util.HashMap
import java.util.LinkedHashMap

/**
 * Received files, keyed by a random token. A token is single-use: the
 * first request takes the file away.
 */
class IncomingStore(private val dir: File, private val now: () -> Long = System::currentTimeMillis) {

    class Item(val name: String, val mime: String, val file: File) {
        /** When the file was delivered; -1 until then. */
        var deliveredAt: Long = -1L
    }

    private val items = HashMap<String, Item>()

    @Synchronized
    fun newSpool(): File {
        dir.mkdirs()
        return File(dir, newToken())
    }

    /** Registers a received file and returns its token. */
    @Synchronized
    fun put(name: String, mime: String, file: File): String {
        val t = newToken()
        items[t] = Item(name, mime, file)
        return t
    }

    /** Stamps the delivery time on every known token in [tokens]. */
    @Synchronized
    fun delivered(tokens: Collection<String>) {
        val t = now()
        for (tok in tokens) {
            items[tok]?.deliveredAt = t
        }
    }

    @Synchronized
    fun take(token: String): Item? {
        sweep()
        if (!TOKEN.matches(token)) return null
        return items.remove(token)
    }

    /** Drops every item and deletes every file in the spool directory. */
    @Synchronized
    fun clear() {
        items.values.forEach { it.file.delete() }
        items.clear()
        dir.listFiles()?.forEach { it.delete() }
    }

    @Synchronized
    fun size(): Int = items.size

    /** Runs on every take: items delivered more than [TTL_MS] ago go. */
    @Synchronized
    fun sweep() {
        val t = now()
        val stale = items
            .filterValues { it.deliveredAt >= 0 && t - it.deliveredAt > TTL_MS }
            .map { it.key }
        for (tok in stale) {
            items.remove(tok)?.file?.delete()
        }
    }

    companion object {
        // How long a delivered item is kept.
        const val TTL_MS = 60_000L

        val TOKEN = Regex("^[0-9a-f]{32}$")
    }
}
