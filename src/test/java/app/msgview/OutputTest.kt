/*
 * Tests the files the page hands out: saving through the system picker across recreation, viewing
 * through a content URI, and printing through a one-slot print view. It also checks the rules of
 * Outgoing, SaveState and Pdf. The controller is lazy, so each test builds its own activity, and
 * give streams text through the bridge exactly as the page would.
 */
package app.msgview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class OutputTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }

    /** Streams [text] through the bridge as the page does, in two chunks. */
    private fun give(activity: MainActivity, id: String, kind: String, name: String, mime: String, text: String) {
        val native = bridgeOf(activity)
        assertTrue(native.begin(id, kind, name, mime))
        val b64 = Base64.getEncoder()
        // The text is split after its third character, so every call sends two chunks, seq 0 and
        // 1; idle then runs hand, which end posted to the UI thread.
        assertEquals("OK", native.chunk(id, 0, b64.encodeToString(text.take(3).toByteArray())))
        assertEquals("OK", native.chunk(id, 1, b64.encodeToString(text.drop(3).toByteArray())))
        assertTrue(native.end(id))
        idle()
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun saveGoesThroughThePickerAndSurvivesRecreation() {
        give(controller.get(), "save01", "save", "report.eml", "message/rfc822", "Subject: hi")
        give(controller.get(), "save02", "save", "second.txt", "text/plain", "second")
        // Two saves are queued, but only the first opens a picker; the second waits for the first
        // result.
        val pick = shadowOf(controller.get()).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.action)
        assertEquals("report.eml", pick.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("message/rfc822", pick.type)
        assertNull(shadowOf(controller.get()).nextStartedActivityForResult)

        // Recreation keeps the queue and the in-flight count, so the new instance opens no picker
        // of its own and accepts the old picker's result.
        val activity = controller.recreate().get()
        val there = Uri.parse("content://other.app.docs/report.eml")
        val written = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(there, written)
        // The result for the first picker writes its spool to the chosen URI, and the next queued
        // save opens its picker at once.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(there))
        assertEquals("Subject: hi", written.toString())
        assertEquals(activity.getString(R.string.saved), toast())

        val next = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("second.txt", next.getStringExtra(Intent.EXTRA_TITLE))
        // Cancelling the second picker reports not_saved.
        shadowOf(activity).receiveResult(next, Activity.RESULT_CANCELED, null)
        assertEquals(activity.getString(R.string.not_saved), toast())
    }

    @Test
    fun viewHandsAContentUriToAnotherApp() {
        val activity = controller.get()
        give(activity, "view01", "view", "a.txt", "text/plain", "hello")
        val go = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, go.action)
        // The other app gets a URI of this app's FileProvider with a read grant, and the spool can
        // be read back through it.
        assertTrue(go.dataString!!.startsWith("content://${MainActivity.AUTHORITY}/"))
        assertEquals("text/plain", go.type)
        assertTrue(go.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("hello", activity.contentResolver.openInputStream(go.data!!)!!.reader().readText())

        // A file labelled PDF that lacks the signature never reaches another app.
        give(activity, "view02", "view", "a.pdf", "application/pdf", "not a pdf")
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(activity.getString(R.string.open_failed), toast())
    }

    @Test
    fun printServesItsDocumentOnceAndOneAtATime() {
        val activity = controller.get()
        give(activity, "print1", "print", "doc.html", "text/html", "<p>hi</p>")
        val view = activity.printing!!
        val url = shadowOf(view).lastLoadedUrl
        assertTrue(url.startsWith("${MainActivity.ORIGIN}/__print/"))
        // The print view's client serves the document once; after that the token is gone.
        assertEquals("<p>hi</p>", fetch(view, url)!!.data.reader().readText())
        assertEquals(404, fetch(view, url)!!.statusCode)

        // A second print while the first view is open is refused; endPrint then frees the slot.
        give(activity, "print2", "print", "doc.html", "text/html", "<p>again</p>")
        assertEquals(activity.getString(R.string.print_busy), toast())
        activity.endPrint(view)
        assertNull(activity.printing)
    }

    @Test
    fun outgoingRules() {
        val dir = tmp.newFolder()
        // The second argument is a size limit of 4 bytes: a 5-byte chunk is refused below, while
        // two 2-byte chunks pass.
        val out = Outgoing(dir, 4)
        // The id short and the kind mail are both refused at begin.
        assertFalse(out.begin("short", "save", "a", "text/plain"))
        assertFalse(out.begin("abcdef", "mail", "a", "text/plain"))
        // Each fault rejects the chunk and drops the spool, so the next chunk finds it UNKNOWN and
        // no file is left. The faults are a first seq other than 0, null data, oversized data and
        // a repeated seq.
        for ((i, fault) in listOf<(String) -> Outgoing.Chunk>(
            { out.chunk(it, 1, byteArrayOf(1)) },
            { out.chunk(it, 0, null) },
            { out.chunk(it, 0, ByteArray(5)) },
            { out.chunk(it, 0, byteArrayOf(1)); out.chunk(it, 0, byteArrayOf(1)) },
        ).withIndex()) {
            assertTrue(out.begin("spool$i", "save", "a", "text/plain"))
            assertEquals(Outgoing.Chunk.REJECTED, fault("spool$i"))
            assertEquals(Outgoing.Chunk.UNKNOWN, out.chunk("spool$i", 0, byteArrayOf(1)))
        }
        assertEquals(0, dir.listFiles()!!.size)

        // Eight spools may be open at once and a ninth is refused; the mixed-case MIME type comes
        // back as application/octet-stream.
        for (i in 0 until 8) assertTrue(out.begin("open0$i", "view", "a", "Text/Plain"))
        assertFalse(out.begin("open08", "view", "a", "text/plain"))
        assertEquals(Outgoing.Chunk.OK, out.chunk("open00", 0, byteArrayOf(1, 2)))
        assertEquals(Outgoing.Chunk.OK, out.chunk("open00", 1, byteArrayOf(3, 4)))
        val done = out.end("open00")!!
        assertEquals("application/octet-stream", done.mime)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), done.file.readBytes())
        assertTrue(out.abort("open01"))
        assertFalse(out.abort("open01"))
        // Eight spools were created and one aborted; the ended spool's file stays, since it now
        // belongs to the caller, leaving 7.
        assertEquals(7, dir.listFiles()!!.size)
    }

    @Test
    fun saveStateRules() {
        val dir = tmp.newFolder()
        val ok = File(dir, "a").apply { writeText("a") }
        val outside = tmp.newFile("outside")
        val entries = listOf(
            SaveState.Entry(ok.path, "a.txt", "text/plain"),
            SaveState.Entry(outside.path, "b.txt", "text/plain"),
            SaveState.Entry(File(dir, "gone").path, "c.txt", "text/plain"),
            SaveState.Entry(File(dir, "../${dir.name}/a").path, "", "text/plain"),
            SaveState.Entry(ok.path, "d.txt", ""),
        )
        // Only the entry whose file exists inside dir, with a name and a MIME type, survives
        // decoding. Dropped are the file outside, the missing one, the one with a .. path and
        // empty name, and the one with an empty type.
        val (queue, inFlight) = SaveState.decode(SaveState.encode(entries, 99), dir)
        assertEquals(listOf("a.txt"), queue.map { it.name })
        assertEquals(8, inFlight)
        // Broken JSON decodes with an in-flight count of 0.
        assertEquals(0, SaveState.decode("{", dir).second)
    }

    @Test
    fun pdfRules() {
        // The signature %PDF- must start within the first 1024 bytes: at offset 1024 it counts, at
        // 1025 it does not. Four bytes without the dash fail, and the file form follows the same
        // rule.
        val sig = "%PDF-".toByteArray()
        assertTrue(Pdf.looksLikePdf(sig))
        assertTrue(Pdf.looksLikePdf(ByteArray(1024) + sig))
        assertFalse(Pdf.looksLikePdf(ByteArray(1025) + sig))
        assertFalse(Pdf.looksLikePdf("%PDF".toByteArray()))
        assertTrue(Pdf.looksLikePdf(tmp.newFile().apply { writeBytes(ByteArray(1024) + sig) }))
    }
}
