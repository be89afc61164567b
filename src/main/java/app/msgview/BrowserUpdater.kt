/*
 * Implements AppUpdater without installing anything: begin records a SITE outcome and, only when
 * askGrant is true, opens the package URL in a browser; the listener and lifecycle calls do
 * nothing.
 */
package app.msgview

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import java.io.File

/**
 * Does not install anything: records that the user was sent to the site
 * and opens the download in a browser.
 */
object BrowserUpdater : AppUpdater {

    override val running = false

    override val selfInstalls = false

    /**
     * Deletes the update folder under noBackupFilesDir and all its contents, ignoring whether that
     * succeeds.
     */
    override fun cleanup(context: Context) {
        File(context.noBackupFilesDir, "update").deleteRecursively()
    }

    override fun begin(activity: Activity, askGrant: Boolean) {
        // Recorded before the askGrant check, so the outcome is saved even when no browser is
        // opened.
        UpdateState.record(activity, UpdateOutcome.SITE, 0)
        if (!askGrant) return

        val go = Intent(Intent.ACTION_VIEW, Uri.parse(UpdateCheck.apkUrl(BuildConfig.UPDATE_ORIGIN)))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        try {
            activity.startActivity(go)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.no_viewer, Toast.LENGTH_LONG).show()
        }
    }

    override fun cancel() {}

    override fun paused() {}

    override fun resumed(activity: Activity, idle: Boolean) {}

    override fun attach(listener: UpdateListener) {}

    override fun detach(listener: UpdateListener) {}
}
