/*
 * Tests how files from other apps enter the app. One part shares files through OtherApp and reads
 * them back through the bridge and token URLs; another refuses URIs under the app's own authority.
 * The rest checks IncomingStore, Intake and Names against concrete inputs.
 */
package app.msgview

import android.content.Intent
import android.net.Uri
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OpenFilesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private fun file(name: String, text: String) = File(tmp.root, name).apply { writeText(text) }

    private fun start(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    @Test
    fun filesSharedByAnotherAppReachThePageOnce() {
        // Two files shared at once must reach the page in the order given, be listed only once,
        // and each token must serve its bytes once.
        val uris = arrayListOf(OtherApp.share(file("a.eml", "first")), OtherApp.share(file("b.msg", "second")))
        val activity = start(Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris))
        val files = JSONArray(incomingOf(activity))
        assertEquals(listOf("a.eml", "b.msg"), (0 until files.length()).map { files.getJSONObject(it).getString("name") })
        assertEquals("[]", bridgeOf(activity).incoming())

        val url = "${MainActivity.ORIGIN}/__incoming/${files.getJSONObject(0).getString("token")}"
        assertEquals("first", fetch(activity.web, url)!!.data.reader().readText())
        // The first fetch consumed the token.
        assertEquals(404, fetch(activity.web, url)!!.statusCode)
    }

    @Test
    fun ownFilesAreRefused() {
        val activity = start(Intent(Intent.ACTION_VIEW, Uri.parse("content://${MainActivity.AUTHORITY}/outgoing/x")))
        // The toast is posted from the receiving thread, hence waitFor; nothing reaches the page.
        assertEquals(activity.getString(R.string.file_unreadable), waitFor { ShadowToast.getTextOfLatestToast() })
        assertEquals("[]", bridgeOf(activity).incoming())
    }

    @Test
    fun incomingStoreRules() {
        var now = 0L
        // The second constructor argument is the clock, so the test moves time by hand.
        val store = IncomingStore(tmp.newFolder()) { now }
        val kept = store.put("a", "text/plain", store.newSpool().apply { writeText("a") })
        val handed = store.put("b", "text/plain", store.newSpool().apply { writeText("b") })
        assertTrue(IncomingStore.TOKEN.matches(kept))
        // Tokens are matched exactly: an upper-cased token or one with a path prefix finds
        // nothing.
        assertNull(store.take(kept.uppercase()))
        assertNull(store.take("../$kept"))
        store.delivered(listOf(handed))
        // One millisecond past TTL_MS, the delivered file has expired while the undelivered one is
        // still there, and it can be taken only once.
        now = IncomingStore.TTL_MS + 1
        assertNull(store.take(handed))
        assertNotNull(store.take(kept))
        assertNull(store.take(kept))
    }

    @Test
    fun intakeAndNameRules() {
        assertTrue(Intake.accept("content", "other.app", "app.msgview.files"))
        // An authority that matches only when case is ignored, or hides the own authority behind a
        // user part, is still refused; so are file URIs and empty authorities.
        assertFalse(Intake.accept("content", "user@APP.msgview.files", "app.msgview.files"))
        assertFalse(Intake.accept("file", "other.app", "app.msgview.files"))
        assertFalse(Intake.accept("content", "", "app.msgview.files"))

        // Names.safe keeps only the last part across both slash kinds, replaces the right-to-left
        // override with an underscore, drops leading dots, and falls back to file when nothing
        // usable is left. It also cuts long names to 120 characters, here 116 plus .pdf.
        assertEquals("report.pdf", Names.safe("../../dir\\report.pdf"))
        assertEquals("a_b.txt", Names.safe("a\u202eb.txt"))
        assertEquals("hidden", Names.safe("..hidden"))
        assertEquals("file", Names.safe(" ._ "))
        assertEquals("x".repeat(116) + ".pdf", Names.safe("x".repeat(130) + ".pdf"))
    }
}
