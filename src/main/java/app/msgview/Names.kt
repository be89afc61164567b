/*
 * Turns an untrusted file name into one usable on disk: it keeps only the text after the last
 * forward or back slash, replaces reserved, control and bidi characters with underscores, trims
 * whitespace and leading dots, and caps the length at 120.
 */
package app.msgview

object Names {
    // Path separators, characters reserved in file names, the C0/C1
    // controls, DEL, and the bidi controls LRM/RLM/ALM,
    // LRE/RLE/PDF/LRO/RLO and LRI/RLI/FSI/PDI.
    private val BAD = Regex("[\\u0000-\\u001f\\u007f-\\u009f\\u200e\\u200f\\u061c/\\\\:*?\"<>|\\u202a-\\u202e\\u2066-\\u2069]")

    fun safe(
        raw: String?,
        fallback: String = "file",
    ): String {
        var s = (raw.orEmpty().substringAfterLast('/').substringAfterLast('\\'))
        s = s.replace(BAD, "_").trim().trimStart('.')
        if (s.length > 120) {
            val dot = s.lastIndexOf('.')
            val ext =
                if (dot > 0 &&
                    s.length - dot <=
                    10
                ) {
                    s.substring(dot)
                } else {
                    ""
                }
            // A 130-character name ending ".pdf" becomes 116 characters plus ".pdf", 120 in all.
            s = s.take(120 - ext.length) + ext
        }
        // For example, "..." or "_ _" becomes the fallback.
        if (s.isEmpty() || s.all { it == '_' || it == '.' || it.isWhitespace() }) {
            s = fallback
        }
        return s
    }
}
