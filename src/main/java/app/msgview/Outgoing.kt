package app.msgview

import java.io.File
import java.io.FileOutputStream

// Files sent by the page in numbered chunks, spooled into dir. Each
// transfer is capped at cap bytes, and at most eight run at once.
class Outgoing(
    private val dir: File,
    private val cap: Long = Caps.MAX_OUT_BYTES,
) {
    class Spool(
        val id: String,
        val kind: String,
        val name: String,
        val mime: String,
        val file: File,
    ) {
        /**
         * next is the seq expected for the following chunk; bytes is the total written so far.
         */
        var next = 0
        var bytes = 0L
    }

    private val open = HashMap<String, Spool>()

    enum class Chunk { OK, UNKNOWN, REJECTED }

    @Synchronized
    fun begin(
        id: String,
        kind: String,
        name: String,
        mime: String,
    ): Boolean {
        // The id must be 6 to 40 lowercase letters or digits and not already open, and at most
        // eight transfers may be open.
        if (!ID.matches(id) || kind !in KINDS || id in open || open.size >= Caps.MAX_OPEN_OUTPUTS) {
            return false
        }
        dir.mkdirs()
        // The spool file gets a fresh token name; the page-supplied name is only stored.
        val file = File(dir, newToken())
        file.writeBytes(ByteArray(0)) // create inside the dir we created
        open[id] =
            Spool(
                id,
                kind,
                Names.safe(name),
                // Anything not shaped like a MIME type becomes octet-stream.
                if (MIME.matches(mime)) mime else "application/octet-stream",
                file,
            )
        return true
    }

    // REJECTED aborts the transfer.
    @Synchronized
    fun chunk(
        id: String,
        seq: Int,
        data: ByteArray?,
    ): Chunk {
        val s = open[id] ?: return Chunk.UNKNOWN
        // Chunks must arrive in order from 0. A gap, a repeat, null data or exceeding cap aborts
        // the transfer and deletes its file.
        if (data == null || seq != s.next || s.bytes + data.size > cap) {
            abort(id)
            return Chunk.REJECTED
        }
        FileOutputStream(s.file, true).use { it.write(data) }
        s.bytes += data.size
        s.next++
        return Chunk.OK
    }

    @Synchronized
    fun has(kind: String) = open.values.any { it.kind == kind }

    // Hands the spool to the caller; its file is kept.
    @Synchronized
    fun end(id: String): Spool? = open.remove(id)

    @Synchronized
    fun abort(id: String): Boolean {
        // An unknown id returns false.
        val s = open.remove(id) ?: return false
        s.file.delete()
        return true
    }

    @Synchronized
    fun clear() {
        // Deletes the files of transfers not yet handed out by end.
        open.values.forEach { it.file.delete() }
        open.clear()
    }

    companion object {
        val ID = Regex("^[0-9a-z]{6,40}$")

        val KINDS = setOf("save", "view", "print")

        // type/subtype made of lowercase letters, digits and . + -
        val MIME = Regex("^[a-z0-9.+-]+/[a-z0-9.+-]+$")
    }
}
