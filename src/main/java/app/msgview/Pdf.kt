package app.msgview

import java.io.File

object Pdf {
    // Looks for the %PDF- signature at any offset up to 1024.
    private val SIG = byteArrayOf('%'.code.toByte(), 'P'.code.toByte(), 'D'.code.toByte(), 'F'.code.toByte(), '-'.code.toByte())

    /**
     * The signature may start at any offset from 0 to 1024; an array shorter than it gives an
     * empty range and false.
     */
    fun looksLikePdf(b: ByteArray): Boolean {
        val last = minOf(b.size - SIG.size, 1024)
        for (i in 0..last) {
            if (SIG.indices.all { b[i + it] == SIG[it] }) return true
        }
        return false
    }

    // Reads only as many leading bytes as the signature search can look at.
    fun looksLikePdf(f: File): Boolean =
        java.io.FileInputStream(f).use { s ->
            val buf = ByteArray(1024 + SIG.size)
            // Loops because read may return fewer bytes than asked, and stops at end of file.
            var n = 0
            while (n < buf.size) {
                val r = s.read(buf, n, buf.size - n)
                if (r <= 0) break
                n += r
            }
            // Only the bytes actually read are searched, so a short file is never padded with
            // zeros.
            looksLikePdf(buf.copyOf(n))
        }
}
