package app.msgview

/** Resolves a request path to an asset path. The exists check is
 *  injected so the resolver is unit-testable without an AssetManager. */
object SitePaths {
    /** Asset path for [path], or null if unsafe or missing. ".." and "."
     *  segments and backslashes are refused rather than resolved. Tries
     *  exact, then ".html", then directory index. */
    fun resolve(path: String, exists: (String) -> Boolean): String? {
        val p = path.trimStart('/')
        if (p.split('/').any { it == ".." || it == "." }) return null
        if (p.contains('\\')) return null
        val candidates = when {
            p.isEmpty() || p.endsWith("/") -> listOf(p + "index.html")
            else -> listOf(p, p + ".html", p + "/index.html")
        }
        return candidates.firstOrNull(exists)
    }
}
