package app.msgview

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.SecureRandom

private val random = SecureRandom()

/** Random token made from 16 random bytes. */
fun newToken(): String {
    val bytes = ByteArray(16)
    random.nextBytes(bytes)
    return bytes.joinToString("") { "%02x".format(it) }
}

/**
 * Deletes the file when the stream is closed, whether or not it was read
 * to the end.
 */
fun deletingStream(f: File): InputStream =
    object : FileInputStream(f) {
        override fun close() {
            try {
                super.close()
            } finally {
                f.delete()
            }
        }
    }
