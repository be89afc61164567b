/*
 * Checks, under Robolectric, how MainActivity's WebView serves its local origin: the start page
 * loaded during setup, which paths resolve, which are refused with 404, and the headers on what is
 * served. JUnit makes a new test instance per test method, so each test gets a freshly set-up
 * activity from the field initializer.
 */
package app.msgview

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServeTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Prefixes the path with MainActivity.ORIGIN, and a null result from fetch throws at once
     * through !! instead of failing later in an assertion.
     */
    private fun get(path: String) = fetch(activity.web, MainActivity.ORIGIN + path)!!

    @Test
    fun startLoadsTheStartPageFromAssets() {
        // Setup alone must already have loaded the origin root, and the body served there is
        // expected to call Native.incoming().
        assertEquals("${MainActivity.ORIGIN}/", shadowOf(activity.web).lastLoadedUrl)
        val page = get("/")
        assertEquals(200, page.statusCode)
        assertEquals("text/html", page.mimeType)
        assertEquals("no-store", page.responseHeaders["Cache-Control"])
        assertTrue(page.data.reader().readText().contains("Native.incoming()"))
    }

    @Test
    fun servingRules() {
        assertEquals(200, get("/index").statusCode)
        // With only docs/index.html present, "/docs" resolves to it, so a directory path falls
        // back to its index file.
        assertEquals("docs/index.html", SitePaths.resolve("/docs", ServeContains(setOf("docs/index.html"))))
        // Each must give 404 with no-store: dot segments, a backslash, an unknown path, and both
        // double-underscore prefixes followed by an unknown tail.
        for (bad in listOf("/../index.html", "/./index.html", "/apps\\web/mailbundle-worker.js", "/missing", "/__print/x", "/__incoming/x")) {
            val refused = get(bad)
            assertEquals(bad, 404, refused.statusCode)
            assertEquals("no-store", refused.responseHeaders["Cache-Control"])
        }
        // The existence check accepts everything here, so the null comes from the ".." segment in
        // the path itself.
        assertNull(SitePaths.resolve("/a/../index.html") { true })

        val worker = get(MailWorker.PATH)
        assertEquals(MailWorker.CSP, worker.responseHeaders["Content-Security-Policy"])
        assertTrue(worker.data.reader().readText().startsWith(MailWorker.PROLOGUE + "postMessage"))
        assertEquals(200, get(MailWorker.WASM).statusCode)
        // Adding a query string makes the wasm path fail, so the query takes part in matching.
        assertEquals(404, get(MailWorker.WASM + "?v=2").statusCode)
    }
}
