package app.msgview

import java.io.IOException
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Maps uncaught exceptions, render process deaths and process exits to an
 * [ErrorKind]. Pure mapping, no Android objects.
 */
object Crash {

    /**
     * Bounds the walk down a cause chain, which may also loop back on
     * itself.
     */
    const val MAX_CAUSES = 8

    /**
     * Classifies an uncaught exception by walking its cause chain: an OOM
     * anywhere wins, otherwise the first specific kind found, otherwise
     * [ErrorKind.OTHER].
     */
    fun bucketOf(t: Throwable): ErrorKind {
        var first: ErrorKind? = null
        var current: Throwable? = t
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var depth = 0
        while (current != null && depth < MAX_CAUSES && seen.add(current)) {
            val here = direct(current)
            if (here == ErrorKind.OOM) return here
            if (first == null && here != ErrorKind.OTHER) first = here
            current = current.cause
            depth += 1
        }
        return first ?: ErrorKind.OTHER
    }

    /** The kind of this one throwable, ignoring its causes. */
    private fun direct(t: Throwable): ErrorKind = when (t) {
        is OutOfMemoryError -> ErrorKind.OOM
        is IOException -> ErrorKind.IO
        is SecurityException -> ErrorKind.SECURITY
        is IllegalStateException -> ErrorKind.STATE
        is NullPointerException -> ErrorKind.NULL
        else -> ErrorKind.OTHER
    }

    /**
     * `onRenderProcessGone`: `didCrash` separates a crash of the render
     * process from it being killed to free memory.
     */
    fun renderKind(didCrash: Boolean): ErrorKind =
        if (didCrash) ErrorKind.NATIVE_CRASH else ErrorKind.LOW_MEMORY

    // ApplicationExitInfo reasons, compared by number.
    const val REASON_EXCESSIVE_RESOURCE_USAGE = 9
    const val REASON_ANR = 6
    const val REASON_LOW_MEMORY = 3
    const val REASON_CRASH_NATIVE = 5
    const val REASON_INITIALIZATION_FAILURE = 7

    /**
     * The importance at or above which a low-memory kill is reported
     * (a lower number means more important).
     */
    const val IMPORTANCE_VISIBLE = 200

    /** `null` for any exit that is not reported. */
    fun exitKind(reason: Int, importance: Int): ErrorKind? = when (reason) {
        REASON_CRASH_NATIVE -> ErrorKind.NATIVE_CRASH
        REASON_LOW_MEMORY ->
            if (importance <= IMPORTANCE_VISIBLE) ErrorKind.LOW_MEMORY else null
        REASON_ANR -> ErrorKind.ANR
        REASON_INITIALIZATION_FAILURE -> ErrorKind.OTHER
        REASON_EXCESSIVE_RESOURCE_USAGE -> ErrorKind.OTHER
        else -> null
    }
}
