package app.msgview

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** Pure half of the saved-download queue.
 *  Decoding re-checks every entry: a non-empty name and mime, a path
 *  inside outDir and a real regular file. Anything else is dropped. */
object SaveState {
    class Entry(val path: String, val name: String, val mime: String)

    fun encode(queue: List<Entry>, inFlight: Int): String {
        val arr = JSONArray()
        for (e in queue)
            arr.put(JSONObject().put("path", e.path).put("name", e.name).put("mime", e.mime))
        return JSONObject().put("queue", arr).put("inFlight", inFlight).toString()
    }

    /** Re-checked restore: returns the surviving queue (at most [cap]
     *  entries) plus the inFlight count clamped to 0..[cap]. */
    fun decode(text: String?, outDir: File, cap: Int = 8): Pair<List<Entry>, Int> {
        val raw = try { JSONObject(text ?: return Pair(emptyList(), 0)) }
                  catch (e: Exception) { return Pair(emptyList(), 0) }
        val dir = outDir.canonicalPath + File.separator
        val arr = raw.optJSONArray("queue") ?: JSONArray()
        val list = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val f = File(o.optString("path"))
            val name = o.optString("name")
            val mime = o.optString("mime")
            Entry(f.path, name, mime).takeIf {
                name.isNotEmpty() && mime.isNotEmpty() &&
                    f.canonicalPath.startsWith(dir) && f.isFile
            }
        }.take(cap)
        return Pair(list, raw.optInt("inFlight", 0).coerceIn(0, cap))
    }
}
