package app.msgview

import org.json.JSONObject
import java.io.InputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/** Pure half of the cloud update: URL construction, strict version.json
 *  validation, the size-capped body read, and a plain version comparison. */
object UpdateCheck {
    class Latest(val versionCode: Int, val versionName: String,
                 /** The release APK's expected digest, or null when absent
                  *  or malformed. */
                 val sha256: String? = null)

    /** Refuse anything bigger than this when reading version.json. */
    const val MAX_BYTES = 4096

    /** Connect/read socket timeout per attempt (ms). The MAX_BYTES cap
     *  alone doesn't help against a peer that accepts the connection and
     *  then stalls. */
    const val TIMEOUT_MS = 10_000

    /** Total wall-clock budget for one fetch: the byte cap alone doesn't
     *  help against a peer that stays inside socket timeouts while
     *  trickling a byte at a time, so reads also stop at this deadline. */
    const val TOTAL_MS = 30_000L

    /** Re-check spacing: once a day. */
    const val INTERVAL_MS = 24 * 60 * 60 * 1000L

    /** Ceiling for a credible versionCode. A poisoned pointer with
     *  MAX_VALUE would otherwise make every real build look "old"
     *  forever. */
    const val MAX_VERSION_CODE = 100_000_000

    const val USER_AGENT = "MSGView-Android"

    /** The version pointer for a given origin. */
    fun versionUrl(origin: String): String = "$origin/android/version.json"

    /** The APK behind a version.json: the _t/ copy, except for
     *  [BuildConfig.UPDATE_ORIGIN], whose site is opened as it is. */
    fun apkUrl(origin: String): String =
        origin + (if (origin == BuildConfig.UPDATE_ORIGIN) "" else "/_t/android/msgview-dev.apk")

    /** Parse + validate a version.json body against the running versionCode.
     *  Returns null for anything but a strictly-newer, bounded integer —
     *  missing/unparseable input collapses to "no update", never a throw. */
    fun parse(body: String?, current: Int): Latest? {
        if (body.isNullOrBlank()) return null
        val j = try { JSONObject(body) } catch (e: Exception) { return null }
        // Exact Int or nothing. No fractions, no strings, no wraparound: a
        // Long of 2^32+3 must never become code 3 and disable future updates.
        val code = when (val v = j.opt("versionCode")) {
            is Int -> v
            is Long -> if (v in 1..MAX_VERSION_CODE.toLong()) v.toInt()
                       else return null   // out of credible range: reject, don't clamp
            else -> return null
        }
        return if (code <= current || code > MAX_VERSION_CODE) null
               else Latest(code, displayName(j.optString("versionName"), code), sha256(j.opt("sha256")))
    }

    /** The raw value if it is a string matching the digest pattern, else null. */
    fun sha256(raw: Any?): String? =
        (raw as? String)?.takeIf { it.matches(Regex("^[0-9a-f]{64}$")) }

    /** versionName as data, not UI: unwanted characters are stripped, the
     *  result trimmed and cut to 32 chars, and anything that isn't a sane
     *  stamp is replaced by the build number. */
    fun displayName(raw: String?, code: Int): String {
        val clean = (raw ?: "").replace(BAD, "").trim().take(32)
        return if (clean.isEmpty() || !clean.matches(SANE)) code.toString() else clean
    }
    private val BAD = Regex("[\\p{Cc}\\p{Cf}]")
    private val SANE = Regex("^[A-Za-z0-9][A-Za-z0-9.+_ -]*$")

    /** The bytes-allowed predicate, kept separate so it is unit-testable
     *  without a socket. Both required: [answeredFrom] is exactly the URL
     *  asked (scheme https, same host, same path), AND the answer is 200. */
    fun acceptable(code: Int, asked: URL, answeredFrom: URL): Boolean =
        code == 200 && answeredFrom.protocol == "https" &&
            answeredFrom.host == asked.host && answeredFrom.path == asked.path

    /** Read a body but give up (return null) the moment it exceeds
     *  [max] bytes — so we never buffer an arbitrarily large response.
     *  Pure/stream-based: testable without HTTP. */
    /** [deadlineNanos] (System.nanoTime units) bounds wall-clock reads:
     *  null once exceeded, same as an over-size body. Default is unbounded;
     *  fetch() always sets one. */
    fun readCapped(input: InputStream, max: Int = MAX_BYTES,
                   deadlineNanos: Long = Long.MAX_VALUE,
                   now: () -> Long = System::nanoTime): String? {
        val buf = ByteArray(max + 1)  // one spare byte = "over the cap"
        var n = 0
        while (n < buf.size) {
            if (now() > deadlineNanos) return null
            val r = input.read(buf, n, buf.size - n)
            if (r <= 0) break
            n += r
        }
        if (n > max) return null               // exceeded: refuse, don't truncate
        return String(buf, 0, n, Charsets.UTF_8)
    }

    /** Fetch + validate the version pointer, or null on any failure
     *  (DNS/TLS/timeout/non-200/oversize/malformed/not-newer). */
    fun fetch(origin: String, current: Int): Latest? {
        val asked = URL(versionUrl(origin))
        if (asked.protocol != "https") return null  // version.json is https-only
        val started = System.nanoTime()
        return try {
            val conn = (asked.openConnection() as HttpsURLConnection).apply {
                instanceFollowRedirects = false
                useCaches = false
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("User-Agent", USER_AGENT)
                setRequestProperty("Accept", "application/json")
            }
            try {
                // Inspect the connection's own url (the final answer), not
                // just the one asked for.
                val ok = acceptable(conn.responseCode, asked, conn.url)
                if (!ok) null else parse(
                    conn.inputStream.use { readCapped(it, deadlineNanos = started + TOTAL_MS * 1_000_000L) },
                    current)
            } finally { conn.disconnect() }
        } catch (e: Exception) {
            null
        }
    }

    /** Whether a check is due at [now] given the last attempt time.
     *  [now] regressing below [lastAttempt] (clock rollback) forces a
     *  recheck rather than stalling forever. */
    fun due(lastAttempt: Long, now: Long): Boolean =
        lastAttempt <= 0 || now - lastAttempt >= INTERVAL_MS || now < lastAttempt
}
