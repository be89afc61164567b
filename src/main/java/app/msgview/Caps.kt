package app.msgview

/**
 * Limits on what a single message may carry, kept in one place.
 */
object Caps {

    /** Per received file. */
    const val MAX_IN_FILE_BYTES = 2_147_483_648L

    /** Longest message text, in characters. */
    const val MAX_MESSAGE_CHARS = 2_097_152

    /** Most files in one message. */
    const val MAX_FILES = 50

    /** Per outgoing file. */
    const val MAX_OUT_BYTES = 512L shl 20

    /** One chunk buffer to read a split file through. */
    const val CHUNK_BYTES = 1_048_576

    /** Most output files kept open at once. */
    const val MAX_OPEN_OUTPUTS = 8

    /** Free space that must remain on the data drive. */
    const val KEEP_FREE_BYTES = 200L shl 20
}
