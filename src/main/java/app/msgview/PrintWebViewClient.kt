/*
 * Drives a WebView that loads one print document and hands it to the Android print service. A
 * request for this client's token path is answered with the document returned by
 * activity.printDocs.take, streamed through deletingStream. Other internal paths get notFound, and
 * everything else goes to activity.serve. The first onPageFinished starts a print job.
 * activity.endPrint is called from the adapter wrapper and when the renderer dies.
 */
package app.msgview

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import java.io.IOException

internal class PrintWebViewClient(
    private val token: String,
    private val activity: MainActivity,
    private val loader: WebViewAssetLoader,
) : WebViewClient() {
    private var started = false

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        val url = request.url
        val path = url.path.orEmpty()
        // Only the exact path for this token on the asset host qualifies, so "/__print/other" is
        // refused below.
        if (url.scheme == "https" &&
            url.host ==
            "appassets.androidplatform.net" &&
            path == "/__print/$token"
        ) {
            val doc = activity.printDocs.take(token)
            if (doc != null) {
                val stream =
                    try {
                        deletingStream(doc.file)
                    } catch (_: IOException) {
                        return activity.notFound()
                    }
                return WebResourceResponse(
                    "text/html",
                    "utf-8",
                    200,
                    "OK",
                    MainActivity.NO_STORE,
                    stream,
                )
            }
        }
        // This also refuses this token's own path when take returned no document, so such requests
        // never reach the asset loader.
        if (path.startsWith("/__incoming/") ||
            path.startsWith("/__print/")
        ) {
            return activity.notFound()
        }
        return activity.serve(loader, url)
    }

    override fun onRenderProcessGone(
        view: WebView,
        detail: RenderProcessGoneDetail,
    ): Boolean {
        // Reports the failure under the "print:token" id, then ends the print view and tells the
        // user.
        activity.outputFailed("print:$token", "print", Crash.renderKind(detail.didCrash()))
        activity.endPrint(view)
        activity.toast(R.string.too_big_for_phone)
        // Returning true tells WebView the loss was handled, so the app process is not killed.
        return true
    }

    override fun onPageFinished(
        view: WebView,
        url: String,
    ) {
        // Start the print job only once, and not after the activity is gone.
        if (started || activity.destroyed) return
        started = true
        val pm = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
        val adapter = view.createPrintDocumentAdapter("MSGView")
        pm.print("MSGView", MainActivity.FinishingAdapter(adapter) { activity.endPrint(view) }, PrintAttributes.Builder().build())
    }

    /**
     * Blocks every navigation away from the loaded page.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean = true
}
