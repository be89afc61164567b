/*
 * Gives the activity tests shared helpers under Robolectric. OtherApp is a content provider
 * playing another app that shares files, fetch pushes a URL through a WebView's own client, and
 * bridgeOf reaches the Native object. idle and waitFor drive the main looper while threads started
 * by MainActivity finish. waitFor is the usual way to wait for work that those threads post back
 * to the UI thread.
 */
package app.msgview

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection

/** Another app's document provider: hands out files as `content://other.app.files/<name>`. */
class OtherApp : ContentProvider() {
    companion object {
        const val AUTHORITY = "other.app.files"
        /**
         * Kept in the companion, so files shared in one test stay registered for later ones in the
         * same process; keys are file names, so a second file with the same name replaces the
         * first.
         */
        private val files = HashMap<String, File>()

        fun share(file: File): Uri {
            // Registers the provider under AUTHORITY with Robolectric on every call, so the
            // content resolver can find it.
            Robolectric.setupContentProvider(OtherApp::class.java, AUTHORITY)
            files[file.name] = file
            return Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(file.name).build()
        }
    }

    override fun onCreate() = true

    /**
     * Answers every query with one row that holds the URI's last segment as display name, whatever
     * the projection.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }

    /**
     * Guesses the type from the file name's extension; when no type is known this gives null,
     * which MainActivity turns into the generic binary type.
     */
    override fun getType(uri: Uri): String? = URLConnection.guessContentTypeFromName(uri.lastPathSegment)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files[uri.lastPathSegment] ?: throw FileNotFoundException(), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/** Asks the view's own client for [url], as the WebView does for each request. */
fun fetch(view: WebView, url: String): WebResourceResponse? =
    shadowOf(view).webViewClient.shouldInterceptRequest(view, object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

/** The object that the page reaches as `Native`. */
fun bridgeOf(activity: MainActivity) = shadowOf(activity.web).getJavascriptInterface("Native") as MainActivity.Bridge

/** Runs what is queued on the main looper. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [ready] gives a value; work off the UI thread has ten seconds. */
fun <T : Any> waitFor(ready: () -> T?): T {
    // Each pass idles the main looper first, so runOnUiThread posts from background threads run,
    // then checks again; after ten seconds check throws IllegalStateException.
    val until = System.currentTimeMillis() + 10_000
    while (true) {
        idle()
        ready()?.let { return it }
        check(System.currentTimeMillis() < until) { "timed out" }
        Thread.sleep(20)
    }
}

/** What `Native.incoming()` answers once the app has called the page's `incomingReady`. */
fun incomingOf(activity: MainActivity): String {
    // The only script MainActivity evaluates is the incomingReady call made after receiving, so
    // any evaluated script means the receiving thread has finished.
    waitFor { shadowOf(activity.web).lastEvaluatedJavascript }
    return bridgeOf(activity).incoming()
}
