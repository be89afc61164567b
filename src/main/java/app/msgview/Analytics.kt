package app.msgview

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import kotlin.system.exitProcess
import org.json.JSONObject

object Analytics {

    // ── Contract ──

    class Event(val name: String, val data: Map<String, Any>)

    const val ENDPOINT = "https://stats.example/p/c"
    const val PREFS = "analytics"

    const val PRODUCT = "msgview"
    const val SURFACE = "android"
    const val TITLE = "MSGView Android"
    const val URL_PATH = "/app"

    const val MAX_DATA_KEYS = 12

    const val QUEUE_MAX = 64
    const val PER_PROCESS = 500
    const val PER_MINUTE = 120

    const val TIMEOUT_MS = 10_000
    const val TOTAL_MS = 20_000L

    interface Transport {
        @Throws(IOException::class)
        fun send(body: ByteArray): Boolean
    }

    /** Set to [Https] by [start] unless already set. */
    @Volatile
    internal var transport: Transport? = null

    private val started = AtomicBoolean(false)
    private val handlerInstalled = AtomicBoolean(false)

    // ── Schema ── reviewed here, not derived from call sites.
    //
    // Every event carries the same app context fields regardless of name.
    // Ordering within an event's data is fixed by PAGE_KEYS.

    val EVENT_NAMES: Set<String> = setOf(
        "activation_start", "activation_success", "activation_error",
        "feature_use", "paywall_view",
    )

    /** String data keys and their small, fixed value set. Anything else is dropped. */
    val VALUES: Map<String, Set<String>> = linkedMapOf(
        "action" to setOf(
            // files-mode
            "files_selected", "file_opened", "file_open_failed",
            "batch_queued", "pdf_popup_blocked", "pdf_print_opened",
            // message list
            "demo_opened", "attachment_saved", "file_downloaded",
            // batch list
            "batch_downloaded", "batch_item_failed",
            // single-eml mode
            "plain_pdf_opened", "sdi_opened", "sdi_attachment_opened",
            "sdi_attachment_failed",
            // batch rows reaching their final state
            "batch_item_converted", "batch_download_failed",
            "attachment_viewed", "signed_attachment_opened", "signed_attachment_failed",
            // invoice tool
            "invoice_opened", "invoice_attachment_opened", "invoice_attachment_failed",
            "invoice_pdf", "invoice_csv", "invoice_export_failed",
            // outlook previews
            "outlook_attachment_opened", "outlook_attachment_failed",
            // nfe tool
            "nfe_opened", "nfe_attachment_opened", "nfe_attachment_failed",
            "nfe_pdf", "nfe_export_failed",
            // archive mode
            "archive_opened", "archive_open_failed",
            "archive_message_opened", "archive_message_failed",
            // tool pages
            "tool_files_selected", "tool_demo_opened", "tool_open_failed",
            // csv tool
            "csv_opened", "csv_xlsx_downloaded", "csv_utf8_downloaded", "csv_zip_downloaded",
            // image tool
            "image_opened", "image_downloaded", "images_zip_downloaded",
            // contacts tool
            "vcf_opened", "vcf_xlsx_downloaded", "vcf_csv_downloaded",
            // dicom tool
            "dicom_opened", "dicom_png_saved", "dicom_jpg_saved", "dicom_zip_saved",
            // render verification
            "render_check",
            // feedback and studio CTA
            "feedback_up", "feedback_down", "studio_cta_view",
            "studio_cta_click", "studio_cta_dismiss",
            // text tool + batch keep-all outcomes
            "text_opened", "batch_pdf_kept",
            // pst tool
            "pst_password_opened", "batch_text_kept",
            // app page
            "app_download", "app_page_open",
            // bank statement tool
            "bank_converted_ok", "bank_converted_mismatch", "bank_converted_unchecked",
            "bank_xlsx_downloaded", "bank_csv_downloaded",
            "bank_xero_downloaded", "bank_quickbooks_downloaded", "bank_freeagent_downloaded",
            // share
            "share_click",
            "pdf_opened_in_place", "pdf_to_bank", // pdf tool common outcomes
            // time calculator
            "timecalc_used",
            "timecalc_returned",
            "timecalc_break_too_long",
            "timecalc_same_start_end",
            "timecalc_bad_break",
            "timecalc_pdf_downloaded",
            "timecalc_csv_downloaded",
            "timecalc_cleared",
            "timecalc_pdf_failed",
            // e-invoice maker
            "einvoice_xml_created", "einvoice_pdf_created", "einvoice_create_failed",
            "einvoice_seller_erased",
            // xps/oxps
            "xps_opened", "xps_page_degraded", "xps_png_saved", "xps_pdf_saved",
            // mail bundles
            "mail_bundle_built", "mail_bundle_failed",
        ),
        "target" to setOf(
            "copy", "email", "teams", "slack",
            "linkedin", "whatsapp", "telegram", "x", "facebook", "native",
        ),
        "kind" to setOf("msg", "eml", "other"),
        "ext" to setOf(
            "msg", "eml", "dat", "emlx", "mbox", "mbx", "pst", "ost", "oft",
            "p7m", "p7s", "xml", "mht", "html", "txt", "pdf", "doc", "docx",
            "rtf", "ics", "vcf", "zip", "rar", "7z", "image", "none", "other",
            "csv", "dcm", "json", "log", "md",
            "xlsx", "xls", "odt", "ods", "pptx", "ppt",
            "tsd", "m7m", "p7c", "tsr", "cert", "mime", "olm", "dbx", "xps", "oxps",
        ),
        "size_bucket" to setOf("xs", "s", "m", "l", "xl"),
        "count_bucket" to setOf("1", "2-5", "6-20", "21+"),
        "kept_bucket" to setOf("1", "2-5", "6-20", "21+"),
        "att_bucket" to setOf("1", "2-5", "6-20", "21+"),
        "error_kind" to setOf(
            // named failures
            "parse", "popup_blocked", "empty_result", "not_compound", "cfb_broken",
            "limit", "unsupported", "range", "runtime",
            // local error kinds
            "read_failed", "other", "empty_file", "wrong_type",
            // der checks
            "p7m_broken", "einvoice_broken", "pdf_encrypted", "nfe_broken",
            // pst export
            "pst_protected", "pst_broken",
            // universal tools
            "csv_broken", "csv_too_large", "image_broken", "image_too_large",
            "image_heic", "image_decode_failed",
            "vcf_broken", "vcf_empty",
            "dicom_broken", "dicom_dicomdir_only", "dicom_jpeg2000",
            "dicom_jpeg_lossless", "dicom_jpeg_ls", "dicom_jpeg_extended",
            "dicom_other_codec",
            "tool_limit",
            "p7m_encrypted", "p7m_truncated", "dicom_no_image",
            // bank statement tool
            "bank_password", "bank_too_large", "bank_broken", "bank_timeout",
            "bank_scanned", "bank_no_table",
            // xps/oxps
            "xps_not_xps", "xps_broken", "xps_too_large", "xps_protected",
            "xps_no_pages", "xps_font_unsupported", "xps_image_unsupported",
            "xps_page_too_complex",
            // mail bundles
            "bundle_no_mail", "bundle_limit", "bundle_runtime", "bundle_stalled",
        ),
        "quality" to setOf("ok", "suspect", "bad"),
        "issue" to setOf(
            "none", "garbled", "blank", "one_column", "encoding_unsure", "empty_cards",
            "no_body", "layout", "other",
            // bank statement tool
            "rows_missing", "amounts_wrong", "dates_wrong",
        ),
        "reason" to setOf(
            "none", "replacement_char", "control_chars", "utf8_misread",
            "legacy_misread", "lost_chars", "odd_mix",
        ),
        "script" to setOf(
            "none", "latin", "cyrillic", "greek", "arabic", "hebrew",
            "devanagari", "other_indic", "thai", "cjk", "kana", "hangul", "other",
        ),
        "sniff" to setOf(
            "none", "zeros", "cfb", "zip", "pdf", "image", "der", "tnef",
            "rtf", "html", "xml", "mime", "utf16", "text", "binary", "archive",
        ),
    )

    val BOOLEAN_KEYS: Set<String> = setOf("has_warnings", "over_free_limit", "gated")

    /** Supported UI locales; anything else is dropped. */
    val LOCALES: Set<String> = setOf(
        "en", "de", "es", "fr", "it", "ja", "ko", "nl", "pl", "pt", "ru", "tr", "uk", "zh",
    )

    private val PAGE_KEYS: List<String> = VALUES.keys.toList() + BOOLEAN_KEYS + "locale"

    /** Queue a page event; anything that does not parse is dropped. */
    fun page(msg: JSONObject) {
        val event = try {
            parsePage(msg)
        } catch (_: Exception) {
            null
        } ?: return
        enqueue(Item(event))
    }

    /**
     * Parse a page-event envelope into the allow-listed [Event]. Unknown names,
     * unknown keys, wrong types and off-schema values are dropped — never guessed.
     */
    internal fun parsePage(msg: JSONObject): Event? {
        val name = msg.opt("name") as? String ?: return null
        if (name !in EVENT_NAMES) return null
        // A missing or non-object data field drops the whole event.
        val raw = msg.opt("data") as? JSONObject ?: return null
        val data = LinkedHashMap<String, Any>()
        for (key in PAGE_KEYS) {
            // The cap counts accepted keys in PAGE_KEYS order (14 value keys, 3 booleans, then
            // locale). Once 12 are kept, the rest are dropped, with locale dropped first.
            if (data.size >= MAX_DATA_KEYS) break
            if (!raw.has(key)) continue
            val v = raw.opt(key)
            val allowed = VALUES[key]
            if (allowed != null) {
                if (v is String && v in allowed) data[key] = v
            } else if (key in BOOLEAN_KEYS) {
                if (v is Boolean) data[key] = v
            } else if (key == "locale" && v is String && v in LOCALES) {
                data[key] = v
            }
        }
        // An event whose data had no valid keys is still returned, with an empty map.
        return Event(name, data)
    }

    /** The event body. [e] null = pageview. */
    private fun body(e: Event?, website: String, hostname: String, appVersion: String, language: String?): String {
        val p = JSONObject()
            .put("website", website).put("hostname", hostname)
            .put("url", URL_PATH).put("title", TITLE)
        // A device language outside LOCALES is left out of the payload.
        if (language != null && language in LOCALES) p.put("language", language)
        if (e != null) {
            val data = JSONObject()
            for ((k, v) in e.data) data.put(k, v)
            // The app-context fields ride every event.
            data.put("product", PRODUCT).put("surface", SURFACE).put("app_version", appVersion)
            p.put("name", e.name).put("data", data)
        }
        return JSONObject().put("type", "event").put("payload", p).toString()
    }

    /** User-Agent sent with every request. */
    internal fun userAgent(sdk: Int, versionName: String): String {
        // API level -> Android major version; beyond the table, major = sdk - 20.
        val android = ANDROID_MAJOR[sdk] ?: if (sdk in 37..59) (sdk - 20).toString() else null
        val os = if (android != null) "Linux; Android $android" else "Linux; Android"
        return "Mozilla/5.0 ($os) MSGView-Android/$versionName"
    }

    private val ANDROID_MAJOR = mapOf(
        26 to "8", 27 to "8", 28 to "9", 29 to "10", 30 to "11", 31 to "12",
        32 to "12", 33 to "13", 34 to "14", 35 to "15", 36 to "16",
    )

    // ── Sending ──────────────────────────────────────────────────────────────

    private class Item(val event: Event?)

    /** Replaced by [begin]; @Volatile so the sender sees the swap. */
    @Volatile
    private var queue = ArrayBlockingQueue<Item>(QUEUE_MAX)

    @Volatile
    private var sender: Thread? = null

    private var minuteStart = 0L
    private var inMinute = 0
    private var total = 0

    /** Shared cut-off for every request in this process — see [post]. */
    private val deadline: Timer by lazy { Timer("msgview-analytics-deadline", true) }

    // ── Throttle ── per-process budget: PER_MINUTE per minute, PER_PROCESS in total.

    @Synchronized
    internal fun admit(now: Long): Boolean {
        // One budget covers pageviews, page events, native errors and leftover crash/exit reports.
        // With PER_MINUTE 120 and PER_PROCESS 500, the 121st call inside a window and every call
        // after the 500th return false.
        if (total >= PER_PROCESS) return false
        // nanoTime has an arbitrary origin, so a window opens at the first admitted call rather
        // than at zero; it then lasts 60 s (60_000_000_000 ns) from that call, not a clock minute.
        if (inMinute == 0 || now - minuteStart >= 60_000_000_000L) {
            minuteStart = now
            inMinute = 0
        }
        if (inMinute >= PER_MINUTE) return false
        inMinute++
        total++
        return true
    }

    private fun enqueue(item: Item) {
        // Before start, or after resetForTest, events are discarded, not buffered.
        if (!started.get() || sender == null) return
        if (!admit(System.nanoTime())) return
        // offer returns false when 64 items are waiting. The budget was already charged by admit.
        queue.offer(item) // dropped when full
    }

    class Exit(val timestamp: Long, val reason: Int, val importance: Int)

    /**
     * The event goes through the same started, sender and throttle checks as page events.
     */
    fun error(action: NativeAction, kind: ErrorKind) =
        enqueue(Item(native(action, kind)))

    private fun native(action: NativeAction, kind: ErrorKind) = Event(
        "activation_error", linkedMapOf("action" to action.wire, "error_kind" to kind.wire))

    /** Install the crash handler and start sending, once per process. Never throws. */
    fun start(context: Context) {
        try {
            // Only the first call proceeds. Later calls, including ones after a failure below,
            // return at once.
            if (!started.compareAndSet(false, true)) return
            val app = context.applicationContext
            installCrashHandler(
                record = { recordCrash(app.getSharedPreferences(PREFS, Context.MODE_PRIVATE), it) },
                // Exit with a known code after the crash is recorded.
                kill = { android.os.Process.killProcess(android.os.Process.myPid()); exitProcess(10) },
            )
            // A transport set before start is kept.
            if (transport == null) transport = Https
            begin { sendLeftovers(app) }
        } catch (_: Throwable) {
        }
    }

    // ── Crash record ── allow-listed ErrorKind wire strings only, never text.
    // Persisted on crash and sent on the next start.

    private const val KEY_CRASH = "crash"
    private const val KEY_OUTBOX = "crashOutbox"
    private const val KEY_TRIES = "crashTries"
    /** Highest historical exit timestamp already mapped. */
    private const val KEY_EXIT_SEEN = "exitSeen"
    private const val KEY_EXIT_TRIES = "exitTries"
    const val MAX_TRIES = 3

    private const val MAX_EXITS = 8

    private val CRASH_KINDS = listOf(
        ErrorKind.OOM, ErrorKind.IO, ErrorKind.SECURITY, ErrorKind.STATE,
        ErrorKind.NULL, ErrorKind.OTHER,
    )

    @SuppressLint("ApplySharedPref")
    internal fun recordCrash(prefs: SharedPreferences, kind: ErrorKind) {
        prefs.edit().putString(KEY_CRASH, kind.wire).commit()
    }

    /** The recorded kind (if any) is returned after [clear] has run. */
    internal fun takeCrash(read: () -> Any?, clear: () -> Unit): ErrorKind? {
        // A null read means nothing is recorded. An unrecognised string is still cleared and
        // yields null.
        val raw = read() ?: return null
        clear()
        return bucket(raw)
    }

    private fun bucket(raw: Any?) = CRASH_KINDS.firstOrNull { raw is String && it.wire == raw }

    @SuppressLint("ApplySharedPref")
    internal fun sendLeftovers(app: Context) {
        val p = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Exit history needs API 30; older devices send the crash record only.
        val exits = if (Build.VERSION.SDK_INT >= 30) {
            // pid 0 asks for exits of any process of this package, newest first, at most MAX_EXITS
            // (8).
            app.getSystemService(ActivityManager::class.java)
                ?.getHistoricalProcessExitReasons(app.packageName, 0, MAX_EXITS)
                ?.map { Exit(it.timestamp, it.reason, it.importance) }
        } else null
        sendLeftovers(p, exits)
    }

    @SuppressLint("ApplySharedPref")
    internal fun sendLeftovers(prefs: SharedPreferences, exits: List<Exit>?) {
        // Leftover reports draw from the same throttle. A refused admit counts as a failed send.
        leftovers(prefs, exits) { if (admit(System.nanoTime())) deliver(it) else false }
    }

    /** Both drains, each independently guarded, so a failure in one does not
     *  skip the other. */
    internal fun leftovers(
        prefs: SharedPreferences,
        exits: List<Exit>?,
        send: (Event) -> Boolean,
    ) {
        try { sendCrash(prefs, send) } catch (_: Throwable) {}
        if (exits != null) {
            try { sendExits(prefs, exits, send) } catch (_: Throwable) {}
        }
    }

    @SuppressLint("ApplySharedPref")
    internal fun sendCrash(prefs: SharedPreferences, send: (Event) -> Boolean) {
        // A fresh record moves into the outbox, replacing any older one.
        val raw = prefs.all[KEY_CRASH]
        // The record is removed and copied into the outbox, with tries reset, in one commit. If
        // that commit fails, check() throws and the outbox is not attempted this start.
        takeCrash(
            read = { raw },
            clear = {
                val editor = prefs.edit().remove(KEY_CRASH)
                val kind = bucket(raw)
                if (kind != null) editor.putString(KEY_OUTBOX, kind.wire).remove(KEY_TRIES)
                check(editor.commit())
            },
        )

        val kind = bucket(prefs.all[KEY_OUTBOX])
        val tries = prefs.all[KEY_TRIES] as? Int ?: 0
        // A leftover gets at most MAX_TRIES (3) counted attempts, across starts, before it is
        // discarded unsent.
        if (kind == null || tries >= MAX_TRIES) {
            // An unknown or exhausted leftover is cleared, both keys together.
            if (prefs.contains(KEY_OUTBOX) || prefs.contains(KEY_TRIES)) {
                prefs.edit().remove(KEY_OUTBOX).remove(KEY_TRIES).commit()
            }
            return
        }
        // A failed commit skips this start entirely, and the outbox is kept for the next one.
        if (!prefs.edit().putInt(KEY_TRIES, tries + 1).commit()) return // send only if THIS attempt is durable
        // The outbox is cleared only when the send succeeded and it still holds the kind just
        // sent.
        if (send(native(NativeAction.APP_CRASH, kind)) &&
            prefs.all[KEY_OUTBOX] == kind.wire
        ) {
            prefs.edit().remove(KEY_OUTBOX).remove(KEY_TRIES).commit()
        }
    }

    /** Send the kinds of OS exits newer than the cursor, then advance it. */
    @SuppressLint("ApplySharedPref")
    internal fun sendExits(prefs: SharedPreferences, exits: List<Exit>, send: (Event) -> Boolean) {
        val (kinds, newest) = takeExits(
            exits,
            if (prefs.contains(KEY_EXIT_SEEN)) prefs.getLong(KEY_EXIT_SEEN, 0L) else null,
        )
        val tries = prefs.all[KEY_EXIT_TRIES] as? Int ?: 0
        if (kinds.isNotEmpty() && tries < MAX_TRIES) {
            // Counted and committed before sending. A process that dies mid-send still uses up an
            // attempt, so repeated deaths stop after 3.
            if (!prefs.edit().putInt(KEY_EXIT_TRIES, tries + 1).commit()) return
            // Send results are ignored. The cursor below advances whether or not each send
            // succeeded.
            for (k in kinds) send(native(NativeAction.APP_EXIT, k))
        }
        // Reached on every normal run, so the try counter only persists when the process dies
        // between the two commits.
        prefs.edit().putLong(KEY_EXIT_SEEN, newest).remove(KEY_EXIT_TRIES).commit()
    }

    /**
     * Map OS exit history onto [newest], and the kinds worth sending. [seen] null
     * means exit history was never read before: the newest entry becomes the
     * starting point and counts nothing.
     */
    internal fun takeExits(exits: List<Exit>, seen: Long?): Pair<List<ErrorKind>, Long> {
        val cursor = seen ?: 0L
        // The cursor never moves backwards, even for out-of-order history.
        val newest = maxOf(cursor, exits.maxOfOrNull { it.timestamp } ?: 0L)
        // Example: seen 100, exits at 90, 150, 120 give the kinds for 120 then 150, and newest
        // 150. With seen null, newest is 150 and nothing is sent.
        if (seen == null) return emptyList<ErrorKind>() to newest
        val kinds = exits
            .filter { it.timestamp > cursor }
            .sortedBy { it.timestamp }
            .mapNotNull { Crash.exitKind(it.reason, it.importance) }
        return kinds to newest
    }

    private fun deliver(event: Event?): Boolean =
        try {
            // Read once into a local because the @Volatile field can be swapped between the null
            // check and the call.
            val transport = transport
            if (transport != null) {
                val body = body(
                    event,
                    BuildConfig.ANALYTICS_WEBSITE,
                    BuildConfig.ANALYTICS_HOSTNAME,
                    BuildConfig.VERSION_NAME,
                    Locale.getDefault().language,
                ).toByteArray()
                transport.send(body)
            } else {
                false
            }
        } catch (_: Throwable) {
            // Throwable, not Exception: an Error escaping here would kill the sender thread.
            false
        }

    internal fun installCrashHandler(record: (ErrorKind) -> Unit, kill: () -> Unit): Boolean {
        // Only the first call installs a handler; later calls return false until resetForTest
        // clears the flag.
        if (!handlerInstalled.compareAndSet(false, true)) return false
        // The previous handler is kept so [resetForTest] can restore it.
        Thread.setDefaultUncaughtExceptionHandler(
            CrashHandler(Thread.getDefaultUncaughtExceptionHandler(), record, kill)
        )
        return true
    }

    // ── Test seams ──

    internal fun resetForTest() {
        // Interrupting makes the worker's take() throw, which ends the worker.
        sender?.interrupt() // the worker must not outlive its test
        sender = null
        queue.clear()
        // Same monitor as the @Synchronized admit, so a concurrent admit never sees a half-reset
        // state.
        synchronized(this) { minuteStart = 0L; inMinute = 0; total = 0 }
        started.set(false)
        (Thread.getDefaultUncaughtExceptionHandler() as? CrashHandler)?.let {
            Thread.setDefaultUncaughtExceptionHandler(it.previous)
        }
        handlerInstalled.set(false)
    }

    /** Begin sending with an injectable leftovers drain. */
    internal fun startForTest(leftovers: () -> Unit = {}) {
        started.set(true)
        begin(leftovers)
    }

    /** The startup shared by [start] and [startForTest]: a fresh queue, a worker
     *  that drains [leftovers] first, then sends queued events. */
    internal fun begin(leftovers: () -> Unit) {
        // Each begin gets a new queue. Items left in the previous one are never delivered.
        val queue = ArrayBlockingQueue<Item>(QUEUE_MAX)
        Analytics.queue = queue
        val t = Thread({
            try {
                leftovers()
            } catch (_: Throwable) {
            }
            while (sender === Thread.currentThread()) {
                val item = try {
                    queue.take()
                } catch (_: InterruptedException) {
                    return@Thread
                }
                deliver(item.event)
            }
        }, "msgview-analytics").apply { isDaemon = true }
        // Assigned before start() so the loop condition in the worker already holds at its first
        // check. Once sender points elsewhere, this worker stops looping.
        sender = t
        // The first item is a pageview, sent after the leftovers.
        if (admit(System.nanoTime())) queue.offer(Item(null))
        t.start()
    }

    private object Https : Transport {
        @Throws(IOException::class)
        override fun send(body: ByteArray): Boolean {
            // A new connection per request; post() disconnects it when done.
            val conn = URL(ENDPOINT).openConnection() as HttpsURLConnection
            return post(conn, body, userAgent(Build.VERSION.SDK_INT, BuildConfig.VERSION_NAME), TOTAL_MS)
        }
    }

    /**
     * One request, one hard deadline: a shared timer disconnects the connection
     * after [totalMs], even one blocked in a body write.
     */
    private fun post(conn: HttpURLConnection, body: ByteArray, ua: String, totalMs: Long): Boolean {
        // The task only disconnects, which makes a blocked connect, write or read fail. Errors
        // inside the timer thread are swallowed so the shared Timer keeps running.
        val cut = object : TimerTask() { override fun run() { try { conn.disconnect() } catch (_: Throwable) {} } }
        try {
            // Scheduled before any connection work, so connecting is covered too. Each TIMEOUT_MS
            // (10 s) limit applies per step, while TOTAL_MS (20 s) bounds the whole request.
            deadline.schedule(cut, totalMs)
            // With redirects off, a 3xx is returned as the response code and not followed.
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.requestMethod = "POST"
            conn.doOutput = true
            // A fixed length lets the body stream without being buffered in full.
            conn.setFixedLengthStreamingMode(body.size)
            conn.setRequestProperty("User-Agent", ua)
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body) }
            // A 200 counts only if it came from the endpoint itself.
            return conn.responseCode == 200 && conn.url.toString() == ENDPOINT
        } catch (_: Exception) {
            return false
        } finally {
            // The cut is cancelled first, so a finished request is never disconnected late by the
            // timer.
            cut.cancel()
            conn.disconnect()
        }
    }
}
