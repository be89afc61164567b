/*
 * Covers the update path: the dialog that MainActivity.offer shows, parsing and checking the
 * version JSON, the size- and time-capped read of the response, the once-per-interval schedule,
 * and the offered and pending values kept in preferences. The dialog test clicks a button and then
 * calls idle before checking the effects.
 */
package app.msgview

import android.content.DialogInterface
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.ByteArrayInputStream
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @Test
    fun dialogSendsTheUserToTheSiteOrWaits() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Offering code 20 shows a dialog naming "2.0"; its positive button opens
        // BuildConfig.UPDATE_ORIGIN and leaves nothing pending.
        activity.offer(UpdateCheck.Latest(20, "2.0"))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.update_body, "2.0"), shadowOf(dialog).message)
        assertEquals(activity.getString(R.string.update_site), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val go = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, go.action)
        assertEquals(BuildConfig.UPDATE_ORIGIN, go.dataString)
        assertEquals(0, UpdateState.pending(activity))

        activity.offer(UpdateCheck.Latest(21, "2.1"))
        val later = ShadowAlertDialog.getLatestAlertDialog()
        // Declining stores 21 as offered, and offering 21 again shows no new dialog, so the latest
        // dialog is still the same object.
        later.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(21, UpdateState.offered(activity))
        activity.offer(UpdateCheck.Latest(21, "2.1"))
        assertSame(later, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun parseRules() {
        // With 19 installed, versionCode must be a whole JSON number above 19 and within range;
        // equal, fractional, string-typed, oversized or unparsable bodies all give null.
        assertEquals(20, UpdateCheck.parse("""{"versionCode":20,"versionName":"2.0"}""", 19)!!.versionCode)
        for (body in listOf(
            """{"versionCode":19}""", """{"versionCode":20.5}""", """{"versionCode":"20"}""",
            """{"versionCode":4294967299}""", """{"versionCode":100000001}""", "{", "",
        )) {
            assertNull(body, UpdateCheck.parse(body, 19))
        }
        // sha256 must be exactly 64 lowercase hex characters; the uppercase form and a
        // 63-character string both give null.
        val digest = "ab".repeat(32)
        assertEquals(digest, UpdateCheck.parse("""{"versionCode":20,"sha256":"$digest"}""", 19)!!.sha256)
        assertNull(UpdateCheck.sha256(digest.uppercase()))
        assertNull(UpdateCheck.sha256(digest.drop(1)))
        // displayName trims, drops control and zero-width characters, and falls back to the
        // version code when the name holds markup or starts with a dot.
        assertEquals("2.0-beta+1", UpdateCheck.displayName(" 2.0-\u0007beta\u200b+1 ", 20))
        assertEquals("20", UpdateCheck.displayName("<b>2.0</b>", 20))
        assertEquals("20", UpdateCheck.displayName(".hidden", 20))
    }

    @Test
    fun fetchRules() {
        // readCapped returns null once the stream holds more than max bytes: 8 bytes pass, 9 fail.
        fun read(n: Int) = UpdateCheck.readCapped(ByteArrayInputStream(ByteArray(n) { 'a'.code.toByte() }), max = 8)
        assertEquals(8, read(8)!!.length)
        assertNull(read(9))
        var clock = 0L
        // Each now() call moves the clock 10 ns forward, past the 5 ns deadline, so even a 4-byte
        // read ends as null.
        val slow = UpdateCheck.readCapped(ByteArrayInputStream(ByteArray(4)), deadlineNanos = 5, now = { clock += 10; clock })
        assertNull(slow)

        val asked = URL(UpdateCheck.versionUrl(BuildConfig.UPDATE_ORIGIN))
        // Only status 200 is accepted, and a final URL on plain http or on another host is refused
        // even with 200.
        assertTrue(UpdateCheck.acceptable(200, asked, asked))
        assertFalse(UpdateCheck.acceptable(302, asked, asked))
        assertFalse(UpdateCheck.acceptable(200, asked, URL("http://viewer-site.example/android/version.json")))
        assertFalse(UpdateCheck.acceptable(200, asked, URL("https://other.example/android/version.json")))

        val day = UpdateCheck.INTERVAL_MS
        // due is true when never checked (last 0), false until a full INTERVAL_MS has passed, and
        // true when the clock reads earlier than the last check, for example last = day and now =
        // day - 1.
        assertTrue(UpdateCheck.due(0, 5))
        assertFalse(UpdateCheck.due(day, 2 * day - 1))
        assertTrue(UpdateCheck.due(day, 2 * day))
        assertTrue(UpdateCheck.due(day, day - 1))
        // apkUrl appends a fixed path to the origin it is given.
        assertEquals("https://other.example/_t/android/msgview-dev.apk", UpdateCheck.apkUrl("https://other.example"))
    }

    @Test
    fun stateRules() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("state", 0)
        // tapped stores a pending code that resumeOnce hands back once; the second call returns 0
        // and the key is gone.
        UpdateState.tapped(prefs, 20)
        assertEquals(20, UpdateState.resumeOnce(prefs))
        assertEquals(0, UpdateState.resumeOnce(prefs))
        assertFalse(prefs.contains("pending"))

        UpdateState.tapped(prefs, 21)
        // A NETWORK outcome clears both offered and pending, while a SIGNER outcome keeps the
        // tapped code 22 as offered even though 0 is passed.
        UpdateState.record(prefs, UpdateOutcome.NETWORK, 21)
        assertFalse(prefs.contains("offered"))
        assertFalse(prefs.contains("pending"))
        UpdateState.tapped(prefs, 22)
        UpdateState.record(prefs, UpdateOutcome.SIGNER, 0)
        assertEquals(22, prefs.getInt("offered", 0))
    }
}
