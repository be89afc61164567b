package app.msgview

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.SequenceInputStream

/**
 * The mail bundle worker script: served with its own headers and with
 * [PROLOGUE] in front of it.
 */
object MailWorker {
    const val PATH = "/apps/web/mailbundle-worker.js"

    private val HEADERS = mapOf(
        "Content-Security-Policy" to CSP,
        "Cache-Control" to "no-store",
    )

    // The only file the worker may fetch.
    const val WASM = "/apps/web/lib/harfbuzzjs-1.6.4/harfbuzz.wasm"

    const val CSP = "default-src 'none'; " +
        "script-src 'self' 'wasm-unsafe-eval'; " +
        "connect-src https://appassets.androidplatform.net$WASM; " +
        "worker-src 'none'"

    /** Extra headers for the worker script, null for any other path. */
    fun headers(path: String?, exists: (String) -> Boolean): Map<String, String>? =
        when (path?.let { SitePaths.resolve(it, exists) }) {
            PATH.trimStart('/') -> HEADERS
            else -> null
        }

    /** True for a request for the wasm file that carries a query string. */
    fun refused(path: String?, query: String?, exists: (String) -> Boolean): Boolean =
        query != null && path?.let { SitePaths.resolve(it, exists) } == WASM.trimStart('/')

    /** The worker script with [PROLOGUE] in front; null for any other path. */
    fun body(path: String?, exists: (String) -> Boolean, data: InputStream): InputStream? {
        if (headers(path, exists) == null) return null
        return SequenceInputStream(
            ByteArrayInputStream(PROLOGUE.toByteArray(Charsets.UTF_8)),
            data,
        )
    }

    /**
     * Redefines every RTC global of the worker as `undefined`, neither
     * writable nor configurable.
     */
    const val PROLOGUE =
        "(()=>{" +
        "const G=self,D=Object.defineProperty," +
        "K=['RTCPeerConnection','webkitRTCPeerConnection','RTCDataChannel'," +
        "'RTCIceTransport','RTCSctpTransport','RTCDtlsTransport'," +
        "'RTCIceCandidate','RTCSessionDescription'];" +
        "for(const n of Object.getOwnPropertyNames(G))" +
        "if(n.startsWith('RTC')||n.startsWith('webkitRTC'))K.push(n);" +
        "for(const k of K)D(G,k,{value:undefined,configurable:false,writable:false});" +
        "})();"
}
