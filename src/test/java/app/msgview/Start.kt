/*
 * Runs MainActivity either as a launcher start or as an ACTION_VIEW of a local file, and prints
 * what the WebView loads and gets back. Without a file it stops after the start page; with one, it
 * reads the incoming list from the activity and fetches each entry by its token.
 */
package app.msgview

import android.content.Intent
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Starts MainActivity as the launcher does (`mvn -q test -Dtest=Start`), or, with `-Dopen=FILE`,
 * as another app opening FILE with it, and prints what its WebView loads and gets.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // An empty -Dopen value counts the same as no value.
        val open = System.getProperty("open")?.takeIf { it.isNotEmpty() }
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // The same intent is switched to ACTION_VIEW with the shared file as data, and the
        // launcher category it already has stays set.
        if (open != null) intent.setAction(Intent.ACTION_VIEW).setData(OtherApp.share(File(open).absoluteFile))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val url = shadowOf(activity.web).lastLoadedUrl
        println("loaded: $url")
        val page = fetch(activity.web, url)!!
        println("start page: ${page.statusCode} ${page.mimeType} ${page.data.bufferedReader().readLine()}")
        if (open == null) return
        // The result of incomingOf is parsed as a JSON array whose objects each carry a token,
        // served under /__incoming/.
        val files = JSONArray(incomingOf(activity))
        println("incoming: $files")
        for (i in 0 until files.length()) {
            val file = fetch(activity.web, "${MainActivity.ORIGIN}/__incoming/${files.getJSONObject(i).getString("token")}")!!
            // Only the first 64 bytes are printed, decoded with the platform default charset.
            println("fetched: ${file.statusCode} ${file.mimeType} ${String(file.data.use { it.readNBytes(64) })}")
        }
    }
}
