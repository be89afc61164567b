/*
 * Hosts a web viewer for message files inside one activity and moves files between that page and
 * other apps. Files shared or opened from elsewhere are copied on a background thread into an
 * incoming store. The page is then told by a call to its incomingReady function, lists the files
 * through the Native bridge, and fetches each one once by token under the /__incoming/ path. Files
 * the page builds are streamed in base64 chunks through the same bridge into spools, then handed
 * on the UI thread to a document picker, an external viewer or a separate print WebView. Pending
 * saves and the open-picker count survive recreation through the saved instance state.
 */
package app.msgview

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.provider.OpenableColumns
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.webkit.WebViewAssetLoader
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Base64

@Suppress("DEPRECATION")
private inline fun <reified T : android.os.Parcelable> Intent.parcelable(key: String): T? {
    // Uses the typed getParcelableExtra from API 33 on, and the deprecated untyped one below that.
    return if (Build.VERSION.SDK_INT >= 33) {
        getParcelableExtra(key, T::class.java)
    } else {
        getParcelableExtra(key)
    }
}

@Suppress("DEPRECATION")
private inline fun <reified T : android.os.Parcelable> Intent.parcelableList(key: String): List<T> {
    val list = if (Build.VERSION.SDK_INT >= 33) {
        getParcelableArrayListExtra(key, T::class.java)
    } else {
        getParcelableArrayListExtra(key)
    }
    // A missing list yields an empty list, never null.
    return list ?: emptyList()
}

/**
 * The one screen: a WebView showing the viewer page from the app's assets, with a bridge
 * ("Native") through which the page takes in received files and hands out files to save,
 * view or print.
 */
class MainActivity : Activity() {

    /**
     * ORIGIN and AUTHORITY are also read by the tests to build the URLs they fetch and check.
     */
    companion object {
        /**
         * Sent on every response, so the WebView keeps no cached copy of assets or of one-time
         * incoming files.
         */
        val NO_STORE = mapOf("Cache-Control" to "no-store")

        /**
         * The default host of WebViewAssetLoader; the page, incoming files and print documents are
         * all loaded under it, so they share one origin.
         */
        const val ORIGIN = "https://appassets.androidplatform.net"

        /** The FileProvider's authority, as the manifest declares it. */
        const val AUTHORITY = "app.msgview.files"

        /** The first Chromium that honours the worker's 'wasm-unsafe-eval' CSP source. */
        private const val MIN_WEBVIEW_MAJOR = 97

        /**
         * Marks picker results in onActivityResult; results with other request codes are ignored
         * there.
         */
        private const val SAVE_REQUEST = 1
        private const val KEY_SAVES = "saves"
        private const val KEY_LAST_CHECK = "lastCheck"
    }

    /**
     * Lazy because cacheDir needs the activity's context, which is attached only after field
     * initialisers have run; the same holds for the three stores below.
     */
    internal val printDocs by lazy { IncomingStore(File(cacheDir, "print")) }
    private val incoming by lazy { IncomingStore(File(cacheDir, "incoming")) }
    private val outDir by lazy { File(cacheDir, "outgoing") }
    private val outgoing by lazy { Outgoing(outDir) }

    /** Every file among the assets, walked down once from the root. */
    private val assetPaths by lazy { HashSet<String>().also { walk("", it) } }

    /** Received files not yet handed to the page. */
    private val fresh = ArrayList<JSONObject>()

    /** Saves waiting for the picker; the first one is in the picker while [inFlight] is 1. */
    private val saves = ArrayDeque<SaveState.Entry>()
    private var inFlight = 0

    /**
     * Remembers which failure keys were already reported, so outputFailed sends at most one report
     * per key.
     */
    private val failures = OncePer<String>()

    private lateinit var loader: WebViewAssetLoader
    internal lateinit var web: WebView
    /**
     * The print view in use; non-null means the single print slot is taken and a new print request
     * is refused.
     */
    internal var printing: WebView? = null
    /**
     * Set first in onDestroy, so that callbacks arriving later from background threads, such as an
     * update offer, do nothing.
     */
    internal var destroyed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Analytics.start(this)
        Channel.updater.cleanup(this)
        // Takes the major number of the WebView package version: for example "96.0.4664.104" gives
        // 96, which is below the minimum and triggers the warning. A missing package or a
        // non-numeric version gives null and no warning, and loading goes on either way.
        val major = WebView.getCurrentWebViewPackage()?.versionName?.substringBefore('.')?.toIntOrNull()
        if (major != null && major < MIN_WEBVIEW_MAJOR) {
            toast(R.string.webview_too_old)
            Analytics.error(NativeAction.WEBVIEW_TOO_OLD, ErrorKind.OTHER)
        }
        // Every path is mapped onto the APK assets; serve decides which of them may actually be
        // returned.
        loader = WebViewAssetLoader.Builder()
            .addPathHandler("/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // File and content URLs are closed to the page, so it reaches local data only through the
        // bridge and the intercepted paths.
        web.settings.allowFileAccess = false
        web.settings.allowContentAccess = false
        // Everything the page asks of the app goes through this one object, exposed as
        // window.Native.
        web.addJavascriptInterface(Bridge(), "Native")
        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val path = request.url.path.orEmpty()
                return when {
                    // Incoming files are answered by token; the store hands each one out at most
                    // once, so a second fetch gets 404.
                    path.startsWith("/__incoming/") -> incomingFile(path.removePrefix("/__incoming/"))
                    // Print documents are never served to the main page; only the print view's own
                    // client answers these paths.
                    path.startsWith("/__print/") -> notFound()
                    else -> serve(loader, request.url)
                }
            }

            // Returning true tells the WebView the loss was handled; recreating the activity
            // builds a fresh WebView instead of leaving a dead one on screen.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                Analytics.error(NativeAction.RENDER_GONE, Crash.renderKind(detail.didCrash()))
                recreate()
                return true
            }
        }
        setContentView(web)
        web.loadUrl("$ORIGIN/")
        // Only a fresh start reads the launch intent; reading it again after recreation would copy
        // the same files a second time.
        if (savedInstanceState == null) {
            take(intent)
        } else {
            // inFlight comes back as well, so if a picker was open, nextSave starts no second one
            // and the result lands in this new instance's onActivityResult.
            val (queue, n) = SaveState.decode(savedInstanceState.getString(KEY_SAVES), outDir)
            saves.addAll(queue)
            inFlight = n
            nextSave()
        }
    }

    /**
     * With the activity already running, new shares arrive here and go through the same take path,
     * and the page is told again through incomingReady.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        take(intent)
    }

    override fun onResume() {
        super.onResume()
        Channel.updater.resumed(this, printing == null)
        if (UpdateState.resumeOnce(this) != 0) Channel.updater.begin(this, false)
        val prefs = getSharedPreferences(UpdateState.PREFS, MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // A running updater skips the check. The time is stored before the fetch starts, so a slow
        // or failing fetch is not started again on the next resume until UpdateCheck.due agrees.
        if (!Channel.updater.running && UpdateCheck.due(prefs.getLong(KEY_LAST_CHECK, 0L), now)) {
            prefs.edit().putLong(KEY_LAST_CHECK, now).apply()
            // The network fetch runs on its own thread; a result is posted back to the UI thread
            // because offer shows a dialog.
            Thread {
                val latest = UpdateCheck.fetch(BuildConfig.UPDATE_ORIGIN, BuildConfig.VERSION_CODE)
                if (latest != null) runOnUiThread { offer(latest) }
            }.start()
        }
    }

    override fun onPause() {
        super.onPause()
        Channel.updater.paused()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The queue and the in-flight count are stored together, so a recreated instance can match
        // a late picker result to the head entry.
        outState.putString(KEY_SAVES, SaveState.encode(saves.toList(), inFlight))
    }

    override fun onDestroy() {
        destroyed = true
        outgoing.clear()
        web.destroy()
        super.onDestroy()
    }

    /** The update dialog for [latest], unless that build was already offered. */
    internal fun offer(latest: UpdateCheck.Latest) {
        // Also reached from the background fetch through runOnUiThread, so it checks destroyed
        // first; a build whose code matches the one recorded as offered is not shown again.
        if (destroyed || latest.versionCode == UpdateState.offered(this)) return
        val go = if (Channel.updater.selfInstalls) R.string.update_get else R.string.update_site
        AlertDialog.Builder(this)
            .setTitle(R.string.update_title)
            .setMessage(getString(R.string.update_body, latest.versionName))
            .setPositiveButton(go) { _, _ ->
                UpdateState.tapped(this, latest.versionCode)
                Channel.updater.begin(this, true)
            }
            .setNegativeButton(R.string.update_later) { _, _ ->
                UpdateState.record(this, UpdateOutcome.CANCELLED, latest.versionCode)
            }
            .show()
    }

    // ── Serving ──

    internal fun notFound() =
        WebResourceResponse("text/plain", "utf-8", 404, "Not Found", NO_STORE, ByteArrayInputStream(ByteArray(0)))

    /** An asset by [SitePaths.resolve], with the worker's headers and prologue; 404 for all else. */
    internal fun serve(loader: WebViewAssetLoader, url: Uri): WebResourceResponse {
        val path = url.path.orEmpty()
        val exists = ServeContains(assetPaths)
        val asset = SitePaths.resolve(path, exists)
        // An unresolvable path and any request MailWorker refuses both get 404 before the loader
        // is asked.
        if (asset == null || MailWorker.refused(path, url.query, exists)) return notFound()
        // The loader is asked for the resolved asset path, with the request's query kept, not for
        // the path the page asked for.
        val found = loader.shouldInterceptRequest(url.buildUpon().path("/$asset").build())
        // A null response or a null stream from the loader also gives 404.
        val data = found?.data ?: return notFound()
        // Headers are NO_STORE plus MailWorker's own; with Kotlin's map plus, a key in the
        // right-hand map wins. The body is MailWorker's replacement when it gives one, otherwise
        // the asset stream.
        return WebResourceResponse(
            found.mimeType,
            found.encoding,
            200,
            "OK",
            NO_STORE + MailWorker.headers(path, exists).orEmpty(),
            MailWorker.body(path, exists, data) ?: data,
        )
    }

    /**
     * Recurses through the asset tree and records leaf paths without a leading slash; for example,
     * index.html and js/app.js in the assets give exactly those two strings. An entry whose
     * listing is empty or null counts as a file, so an empty directory is recorded too.
     */
    private fun walk(dir: String, into: MutableSet<String>) {
        for (name in assets.list(dir).orEmpty()) {
            val path = if (dir.isEmpty()) name else "$dir/$name"
            if (assets.list(path).isNullOrEmpty()) into.add(path) else walk(path, into)
        }
    }

    /**
     * The token is consumed before the file is opened, so even an open failure leaves it unusable;
     * the response carries the stored MIME type and no charset.
     */
    private fun incomingFile(token: String): WebResourceResponse {
        val item = incoming.take(token) ?: return notFound()
        val stream = try {
            deletingStream(item.file)
        } catch (_: IOException) {
            return notFound()
        }
        return WebResourceResponse(item.mime, null, 200, "OK", NO_STORE, stream)
    }

    // ── Files from other apps ──

    private fun take(intent: Intent?) {
        // VIEW brings its URI as data, SEND as one EXTRA_STREAM and SEND_MULTIPLE as a list; any
        // other action, or a null intent, is ignored.
        val uris = when (intent?.action) {
            Intent.ACTION_VIEW -> listOfNotNull(intent.data)
            Intent.ACTION_SEND -> listOfNotNull(intent.parcelable<Uri>(Intent.EXTRA_STREAM))
            Intent.ACTION_SEND_MULTIPLE -> intent.parcelableList<Uri>(Intent.EXTRA_STREAM)
            else -> return
        }
        // More than Caps.MAX_FILES URIs gives one warning, and only the first MAX_FILES are kept,
        // in order.
        if (uris.size > Caps.MAX_FILES) toast(R.string.too_many_files)
        val batch = uris.take(Caps.MAX_FILES)
        if (batch.isEmpty()) return
        // All URIs are copied one after another on one background thread, and the page is called
        // only after the last. The && guard skips the call if the page has not defined
        // incomingReady yet.
        Thread {
            batch.forEach(::receive)
            runOnUiThread { web.evaluateJavascript("window.incomingReady&&incomingReady()", null) }
        }.start()
    }

    /** Copies one URI into the incoming spool and registers it; runs off the UI thread. */
    private fun receive(uri: Uri) {
        // Declared outside try, so the catch can delete a half-written spool.
        var spool: File? = null
        try {
            // Intake.accept turns away non-content schemes, empty authorities and this app's own
            // provider, so the app cannot be made to read its own files back; the thrown exception
            // lands in the catch below.
            if (!Intake.accept(uri.scheme, uri.authority, AUTHORITY)) throw SecurityException("refused")
            // The display name comes from the provider and passes through Names.safe, which strips
            // directory parts and unsafe characters; a cursor with no rows gives null.
            val name = Names.safe(
                contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null },
            )
            // A provider that reports no type gets the generic binary type.
            val mime = contentResolver.getType(uri) ?: "application/octet-stream"
            val file = incoming.newSpool().also { spool = it }
            val input = contentResolver.openInputStream(uri) ?: throw IOException("no stream")
            // use closes the provider stream whether copyIn returns or throws.
            val fits = input.use { copyIn(it, file) }
            // An oversized file is deleted and reported only by a toast, not as an error.
            if (!fits) {
                file.delete()
                toast(R.string.file_too_big)
                return
            }
            val token = incoming.put(name, mime, file)
            // fresh is shared with Bridge.incoming, which runs on the WebView's bridge thread,
            // hence the lock.
            synchronized(fresh) {
                fresh.add(JSONObject().put("token", token).put("name", name).put("mime", mime))
            }
        } catch (e: Exception) {
            // Any failure, the refusal above included, removes the spool, reports the error bucket
            // and shows one toast.
            spool?.delete()
            Analytics.error(NativeAction.INTAKE_FAILED, Crash.bucketOf(e))
            toast(R.string.file_unreadable)
        }
    }

    /** False once the file passes [Caps.MAX_IN_FILE_BYTES] or would leave too little free space. */
    private fun copyIn(input: InputStream, file: File): Boolean {
        val buf = ByteArray(Caps.CHUNK_BYTES)
        var total = 0L
        FileOutputStream(file).use { out ->
            while (true) {
                val n = input.read(buf)
                // End of stream; returning from inside use still closes the output file.
                if (n < 0) return true
                total += n
                // Both limits are checked before the chunk is written. A read that pushes the
                // total past MAX_IN_FILE_BYTES, or that would leave less than KEEP_FREE_BYTES free
                // on the spool's volume, returns false and leaves the partial file for the caller
                // to delete.
                if (total > Caps.MAX_IN_FILE_BYTES || file.parentFile!!.usableSpace - n < Caps.KEEP_FREE_BYTES) {
                    return false
                }
                out.write(buf, 0, n)
            }
        }
    }

    // ── Files the page makes ──

    private fun hand(s: Outgoing.Spool) {
        // Runs on the UI thread; a kind other than these three does nothing.
        when (s.kind) {
            "save" -> {
                // Only the path, name and MIME type are queued, so the entry can be written to the
                // saved state.
                saves.add(SaveState.Entry(s.file.path, s.name, s.mime))
                nextSave()
            }
            "view" -> view(s)
            "print" -> print(s)
        }
    }

    private fun nextSave() {
        // Starts the picker for the head entry only when no picker is open. The entry stays at the
        // head until its result arrives, so calling this after every add or result never opens two
        // pickers.
        val e = saves.firstOrNull() ?: return
        if (inFlight > 0) return
        inFlight = 1
        val pick = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(e.mime)
            .putExtra(Intent.EXTRA_TITLE, e.name)
        startActivityForResult(pick, SAVE_REQUEST)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != SAVE_REQUEST) return
        // Cleared before anything else, so the queue moves on even when the head entry is missing.
        inFlight = 0
        val e = saves.removeFirstOrNull() ?: return
        val file = File(e.path)
        val uri = data?.data
        // A cancelled picker or a missing URI saves nothing.
        if (resultCode != RESULT_OK || uri == null) {
            toast(R.string.not_saved)
        } else {
            try {
                // A null output stream makes !! throw, which lands in the catch as a save failure.
                contentResolver.openOutputStream(uri)!!.use { out ->
                    file.inputStream().use { it.copyTo(out, Caps.CHUNK_BYTES) }
                }
                toast(R.string.saved)
            } catch (ex: Exception) {
                toast(R.string.save_failed)
                outputFailed("save:${file.name}", "save", Crash.bucketOf(ex))
            }
        }
        // The spool is deleted in every outcome, then the next queued save opens its picker.
        file.delete()
        nextSave()
    }

    private fun view(s: Outgoing.Spool) {
        // A file claimed as PDF must carry the PDF signature near its start before another app is
        // asked to open it; otherwise it is deleted and counted as a failure.
        if (s.mime == "application/pdf" && !Pdf.looksLikePdf(s.file)) {
            s.file.delete()
            toast(R.string.open_failed)
            outputFailed("view:${s.id}", "view", ErrorKind.OTHER)
            return
        }
        // The other app gets a content URI from this app's FileProvider with a read grant, never a
        // file path; the spool is not deleted here, since that app reads it later.
        val go = Intent(Intent.ACTION_VIEW)
            .setDataAndType(FileProvider.getUriForFile(this, AUTHORITY, s.file), s.mime)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivity(go)
        } catch (_: ActivityNotFoundException) {
            toast(R.string.no_viewer)
        }
    }

    private fun print(s: Outgoing.Spool) {
        // Only one print runs at a time; a second request deletes its spool and tells the user.
        if (printing != null) {
            s.file.delete()
            toast(R.string.print_busy)
            return
        }
        // The spool is registered under a fresh token, and the new view loads it by that token
        // from the same origin.
        val token = printDocs.put(s.name, s.mime, s.file)
        val view = WebView(this)
        view.webViewClient = PrintWebViewClient(token, this, loader)
        // The slot is taken before loading, so a request arriving meanwhile is already refused.
        printing = view
        view.loadUrl("$ORIGIN/__print/$token")
    }

    /** Destroys the print view and frees the print slot. */
    internal fun endPrint(view: WebView) {
        // The slot is freed only if it still holds this view, so ending an older view cannot free
        // a newer print's slot; the view is destroyed either way.
        if (printing === view) printing = null
        view.destroy()
    }

    /** Reports a failed save, view or print once per [key]. */
    internal fun outputFailed(key: String, kind: String, errorKind: ErrorKind) {
        if (!failures.first(key)) return
        Analytics.error(if (kind == "print") NativeAction.PRINT_FAILED else NativeAction.SAVE_FAILED, errorKind)
    }

    /**
     * Callable from background threads such as receive, since the toast is posted to the UI
     * thread.
     */
    internal fun toast(resId: Int) = runOnUiThread { Toast.makeText(this, resId, Toast.LENGTH_LONG).show() }

    /** The page's side of the app: its calls arrive off the UI thread. */
    inner class Bridge {

        /** Files received and not yet handed over, as `[{"token","name","mime"}]`. */
        @JavascriptInterface
        fun incoming(): String = synchronized(fresh) {
            // The snapshot, the delivery mark and the clear all happen under one lock, so a file
            // finishing meanwhile goes into the next call and is not lost. A call with nothing new
            // gives [].
            val list = JSONArray(fresh)
            incoming.delivered(fresh.map { it.getString("token") })
            fresh.clear()
            list.toString()
        }

        @JavascriptInterface
        fun begin(id: String, kind: String, name: String, mime: String): Boolean = outgoing.begin(id, kind, name, mime)

        /** The [Outgoing.Chunk] name; data that is not base64, or too long, counts as null. */
        @JavascriptInterface
        fun chunk(id: String, seq: Int, base64: String): String {
            val data = try {
                // The length check comes before decoding, so an oversized message is never
                // decoded; both it and invalid base64 reach Outgoing as null, which rejects the
                // chunk.
                if (base64.length > Caps.MAX_MESSAGE_CHARS) null else Base64.getDecoder().decode(base64)
            } catch (_: IllegalArgumentException) {
                null
            }
            // The page sees the enum's name, such as OK, REJECTED or UNKNOWN.
            return outgoing.chunk(id, seq, data).name
        }

        /** Hands the finished spool to save, view or print by its kind. */
        @JavascriptInterface
        fun end(id: String): Boolean {
            // outgoing.end runs here on the bridge thread; hand is posted to the UI thread because
            // it starts activities and creates WebViews.
            val s = outgoing.end(id) ?: return false
            runOnUiThread { hand(s) }
            return true
        }

        @JavascriptInterface
        fun abort(id: String): Boolean = outgoing.abort(id)

        @JavascriptInterface
        fun event(json: String) {
            // Malformed JSON is dropped without a report; Analytics.page decides which events and
            // fields are sent.
            val msg = try {
                JSONObject(json)
            } catch (_: JSONException) {
                return
            }
            Analytics.page(msg)
        }
    }

    /** Passes every call to [adapter], then calls [done] once the print has finished. */
    class FinishingAdapter(
        private val adapter: PrintDocumentAdapter,
        private val done: () -> Unit,
    ) : PrintDocumentAdapter() {
        override fun onStart() = adapter.onStart()

        override fun onLayout(
            oldAttributes: PrintAttributes?,
            newAttributes: PrintAttributes,
            cancellationSignal: CancellationSignal?,
            callback: LayoutResultCallback,
            extras: Bundle?,
        ) = adapter.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, extras)

        override fun onWrite(
            pages: Array<PageRange>,
            destination: ParcelFileDescriptor,
            cancellationSignal: CancellationSignal?,
            callback: WriteResultCallback,
        ) = adapter.onWrite(pages, destination, cancellationSignal, callback)

        /**
         * done runs after the wrapped adapter's own onFinish, so it may release whatever that
         * adapter still used.
         */
        override fun onFinish() {
            adapter.onFinish()
            done()
        }
    }
}
