/*
 * Turns done/total counts into a truncated percent, or -1 when indeterminate.
 */
package app.msgview

/** Download progress, pure. */
object UpdateProgress {
    fun percent(done: Long, total: Long): Int {
        if (total <= 0 || done < 0) return -1    // indeterminate
        if (done >= total) return 100            // clamp overshoot
        // Truncates rather than rounds: done 2, total 3 gives 66.
        return (done.toDouble() / total * 100.0).toInt().coerceIn(0, 100)
    }
}
