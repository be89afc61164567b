package app.msgview

import android.app.Activity
import android.content.Context

/**
 * Updates the app, either by installing the new package itself or by
 * sending the user somewhere else to get it.
 */
interface AppUpdater {

    /** Whether a check is in progress. */
    val running: Boolean

    /** False for a flavor that sends the user somewhere else instead of installing. */
    val selfInstalls: Boolean

    /** Clears anything this updater left behind. */
    fun cleanup(context: Context)

    /** Starts an update. */
    fun begin(activity: Activity, askGrant: Boolean)

    /** Stops work. */
    fun cancel()

    /** Called when the app leaves the screen. */
    fun paused()

    /** Called when the app is back on screen. */
    fun resumed(activity: Activity, idle: Boolean)

    /** Adds a listener for update events. */
    fun attach(listener: UpdateListener)

    /** Removes a listener added with [attach]. */
    fun detach(listener: UpdateListener)
}
