package app.msgview

/**
 * The updater this build uses.
 */
object Channel {
    val updater: AppUpdater = BrowserUpdater
}
