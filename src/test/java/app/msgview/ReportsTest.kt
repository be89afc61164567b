/*
 * Tests what the app reports through Analytics: page events, startup and render-process errors,
 * and uncaught crashes kept for the next start. It also covers exit records, rate limiting and the
 * user agent. Capture is set as the transport and keeps each body's payload, so tests read what
 * would be sent. Each test starts from Analytics.resetForTest with a do-nothing default
 * uncaught-exception handler, and the runner's handler is put back afterwards.
 */
package app.msgview

import android.content.Context
import android.content.pm.PackageInfo
import android.webkit.RenderProcessGoneDetail
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    /** Keeps every body that the sender hands on, in order. */
    private class Capture : Analytics.Transport {
        val payloads = ArrayList<JSONObject>()

        override fun send(body: ByteArray): Boolean {
            // Only the payload object of each body is kept; the list is locked because named reads
            // it from the test thread while send may add to it.
            synchronized(payloads) { payloads.add(JSONObject(String(body)).getJSONObject("payload")) }
            return true
        }

        fun named(name: String) = synchronized(payloads) { payloads.filter { it.optString("name") == name } }
    }

    private val host = Thread.getDefaultUncaughtExceptionHandler()
    /**
     * The preferences file that the outbox and exit tests read and write directly.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("reports", Context.MODE_PRIVATE)

    @Before
    fun reset() {
        Analytics.resetForTest()
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
    }

    @After
    fun restore() {
        Analytics.resetForTest()
        Analytics.transport = null
        Thread.setDefaultUncaughtExceptionHandler(host)
    }

    private fun startWith(sent: Capture): MainActivity {
        Analytics.transport = sent
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun pageEventsFollowThePageview() {
        val sent = Capture()
        val activity = startWith(sent)
        // The malformed event is dropped, so the first two payloads are the pageview and the
        // feature_use event.
        bridgeOf(activity).event("not json")
        bridgeOf(activity).event("""{"name":"feature_use","data":{"action":"file_opened","ext":"pdf","secret":"x"}}""")
        waitFor { sent.named("feature_use").firstOrNull() }
        val (pageview, event) = synchronized(sent.payloads) { sent.payloads.toList() }
        assertFalse(pageview.has("name"))
        assertEquals(BuildConfig.ANALYTICS_WEBSITE, event.getString("website"))
        assertEquals(BuildConfig.ANALYTICS_HOSTNAME, event.getString("hostname"))
        val data = event.getJSONObject("data")
        assertEquals("file_opened", data.getString("action"))
        assertEquals("pdf", data.getString("ext"))
        // Keys not allowed for the event, like secret, are removed, and product, surface and app
        // version are added.
        assertFalse(data.has("secret"))
        assertEquals(Analytics.PRODUCT, data.getString("product"))
        assertEquals(Analytics.SURFACE, data.getString("surface"))
        assertEquals(BuildConfig.VERSION_NAME, data.getString("app_version"))
    }

    @Test
    fun crashesAndFailuresAreReported() {
        // A major version of 96 is below the minimum of 97, so startup warns and reports
        // webview_too_old.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { versionName = "96.0.4664.104" })
        val sent = Capture()
        val activity = startWith(sent)
        assertEquals(activity.getString(R.string.webview_too_old), waitFor { ShadowToast.getTextOfLatestToast() })
        val renderer = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // onRenderProcessGone reports render_gone with the native-crash kind and recreates the
        // activity, whose onCreate reports the version once more, giving three errors in this
        // order.
        assertTrue(shadowOf(activity.web).webViewClient.onRenderProcessGone(activity.web, renderer))
        // The recreated activity finds the same old WebView.
        val errors = waitFor { sent.named("activation_error").takeIf { it.size == 3 } }
        assertEquals(
            listOf("webview_too_old:other", "render_gone:native_crash", "webview_too_old:other"),
            errors.map(::actionAndKind),
        )

        // Calls the current default handler as an uncaught crash would. The IOException cause is
        // bucketed as io, and after a reset the next start sends it as app_crash.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), RuntimeException(IOException()))
        Analytics.resetForTest()
        val next = Capture()
        startWith(next)
        assertEquals("app_crash:io", actionAndKind(waitFor { next.named("activation_error").firstOrNull() }))
    }

    private fun actionAndKind(p: JSONObject) =
        p.getJSONObject("data").let { it.getString("action") + ":" + it.getString("error_kind") }

    @Test
    fun parsePageRules() {
        fun parse(json: String) = Analytics.parsePage(JSONObject(json))?.data
        // Unknown names and events without data are refused outright.
        assertNull(parse("""{"name":"made_up","data":{}}"""))
        assertNull(parse("""{"name":"feature_use"}"""))
        // Only known keys with allowed values survive: kind zip, quality 1, has_warnings yes and x
        // are dropped, while the boolean gated and locale de are kept.
        assertEquals(
            mapOf("action" to "csv_opened", "gated" to true, "locale" to "de"),
            parse("""{"name":"feature_use","data":{"action":"csv_opened","kind":"zip","quality":1,"gated":true,"has_warnings":"yes","locale":"de","x":"y"}}"""),
        )
        // Every allowed key is filled with its first value, and the result keeps only the first
        // MAX_DATA_KEYS keys in the order of VALUES.
        val all = JSONObject()
        for ((key, values) in Analytics.VALUES) all.put(key, values.first())
        all.put("gated", false).put("locale", "en")
        val capped = Analytics.parsePage(JSONObject().put("name", "feature_use").put("data", all))!!.data
        assertEquals(Analytics.VALUES.keys.take(Analytics.MAX_DATA_KEYS), capped.keys.toList())
        // An unknown locale drops just that key, not the event.
        assertNull(parse("""{"name":"feature_use","data":{"locale":"xx"}}""")!!["locale"])
    }

    @Test
    fun admitRules() {
        // Times are in nanoseconds, so 60_000_000_000 is one minute. PER_MINUTE events at one
        // instant pass, and one more just under a minute later is refused.
        var t = 1L
        repeat(Analytics.PER_MINUTE) { assertTrue(Analytics.admit(t)) }
        assertFalse(Analytics.admit(t + 59_999_999_999L))
        // A minute later events pass again, one per second, until the limit refuses one; the next
        // is still refused 120 seconds after that.
        t += 60_000_000_000L
        while (Analytics.admit(t)) t += 1_000_000_000L
        assertFalse(Analytics.admit(t + 120_000_000_000L))
    }

    @Test
    fun exitRules() {
        // With no stored mark, takeExits reports nothing and returns the newest time, 150. With a
        // mark of 100 it reports the newer exits oldest first, ANR at 120 then native crash at
        // 150, and skips 90. A mark of 200, above every exit, reports nothing and stays 200.
        val native = Analytics.Exit(150, Crash.REASON_CRASH_NATIVE, 100)
        val anr = Analytics.Exit(120, Crash.REASON_ANR, 100)
        val old = Analytics.Exit(90, Crash.REASON_ANR, 100)
        assertEquals(emptyList<ErrorKind>() to 150L, Analytics.takeExits(listOf(old, native, anr), null))
        assertEquals(listOf(ErrorKind.ANR, ErrorKind.NATIVE_CRASH) to 150L, Analytics.takeExits(listOf(old, native, anr), 100))
        assertEquals(emptyList<ErrorKind>() to 200L, Analytics.takeExits(listOf(native), 200))

        val sent = ArrayList<String>()
        // sendExits sends that same selection, in the same order, through the given function.
        Analytics.sendExits(prefs, listOf(old), { sent.add(it.data["error_kind"] as String) })
        assertEquals(emptyList<String>(), sent)
        Analytics.sendExits(prefs, listOf(native, anr), { sent.add(it.data["error_kind"] as String) })
        assertEquals(listOf("anr", "native_crash"), sent)
        // Once exitTries reaches MAX_TRIES, new exits are not sent, but exitSeen still moves to
        // 300.
        prefs.edit().putInt("exitTries", Analytics.MAX_TRIES).commit()
        Analytics.sendExits(prefs, listOf(Analytics.Exit(300, Crash.REASON_ANR, 100)), { sent.add("again") })
        assertEquals(2, sent.size)
        assertEquals(300L, prefs.getLong("exitSeen", 0))
    }

    @Test
    fun crashOutboxRules() {
        Analytics.recordCrash(prefs, ErrorKind.OOM)
        val tries = ArrayList<Any?>()
        // While sending fails, a recorded crash is retried on each sendCrash, MAX_TRIES times in
        // all; then the outbox is dropped and the extra call sends nothing.
        repeat(Analytics.MAX_TRIES + 1) { Analytics.sendCrash(prefs) { tries.add(it.data["error_kind"]); false } }
        assertEquals(List(Analytics.MAX_TRIES) { "oom" }, tries)
        assertFalse(prefs.contains("crashOutbox"))

        // A failed send keeps the kind in crashOutbox; a successful one removes it.
        Analytics.recordCrash(prefs, ErrorKind.IO)
        Analytics.sendCrash(prefs) { false }
        assertEquals("io", prefs.getString("crashOutbox", null))
        Analytics.sendCrash(prefs) { it.data["error_kind"] == "io" }
        assertFalse(prefs.contains("crashOutbox"))
    }

    @Test
    fun crashRules() {
        // bucketOf follows the cause chain. OOM anywhere in it wins; otherwise an
        // IllegalStateException is bucketed as state ahead of the IOException below it. A cyclic
        // chain ends as other without looping.
        val deep = RuntimeException(IllegalStateException(IOException(OutOfMemoryError())))
        assertEquals(ErrorKind.OOM, Crash.bucketOf(deep))
        assertEquals(ErrorKind.STATE, Crash.bucketOf(RuntimeException(IllegalStateException(IOException()))))
        val a = RuntimeException()
        val b = RuntimeException(a)
        a.initCause(b)
        assertEquals(ErrorKind.OTHER, Crash.bucketOf(a))
        // A low-memory exit counts at visible importance, while one step above IMPORTANCE_VISIBLE
        // gives null.
        assertEquals(ErrorKind.LOW_MEMORY, Crash.exitKind(Crash.REASON_LOW_MEMORY, Crash.IMPORTANCE_VISIBLE))
        assertNull(Crash.exitKind(Crash.REASON_LOW_MEMORY, Crash.IMPORTANCE_VISIBLE + 1))

        // The Android release is the SDK level minus 20, so 35 gives 15 and 40 gives 20; at 60 the
        // version is left out.
        assertEquals("Mozilla/5.0 (Linux; Android 15) MSGView-Android/1.1.5", Analytics.userAgent(35, "1.1.5"))
        assertEquals("Mozilla/5.0 (Linux; Android 20) MSGView-Android/1.1.5", Analytics.userAgent(40, "1.1.5"))
        assertEquals("Mozilla/5.0 (Linux; Android) MSGView-Android/1.1.5", Analytics.userAgent(60, "1.1.5"))
    }
}
