package app.msgview

/**
 * Records the kind of an uncaught exception, then hands the exception to
 * the handler that was installed before, or calls [kill] if there was none.
 */
class CrashHandler(
    internal val previous: Thread.UncaughtExceptionHandler?,
    private val record: (ErrorKind) -> Unit,
    private val kill: () -> Unit,
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(t: Thread, e: Throwable) {
        try {
            record(Crash.bucketOf(e))
        } catch (_: Throwable) {
            // Recording failed; the process still has to go down.
            previous?.uncaughtException(t, e) ?: kill()
            return
        }
        previous?.uncaughtException(t, e) ?: kill()
    }
}
