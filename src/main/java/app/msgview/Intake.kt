package app.msgview

import java.util.Locale

/**
 * Decides whether an incoming URI is a foreign provider's document.
 */
object Intake {

    /** The authority without any user part, lowercased. */
    fun authorityWithoutUser(authority: String?): String? =
        authority?.substringAfterLast('@')?.lowercase(Locale.ROOT)

    /**
     * Accepts only `content` URIs with a non-empty authority that is not
     * this app's own.
     */
    fun accept(
        scheme: String?,
        authority: String?,
        ownAuthority: String,
    ): Boolean {
        val bare = authorityWithoutUser(authority)
        return scheme == "content" &&
            !bare.isNullOrEmpty() &&
            bare != ownAuthority.lowercase(Locale.ROOT)
    }
}
