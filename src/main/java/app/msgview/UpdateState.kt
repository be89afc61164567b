package app.msgview

import android.content.Context
import android.content.SharedPreferences

/** Pending tap + offer dedupe, kept in one preferences file.
 *
 *  The core takes SharedPreferences, so it's unit-testable against an
 *  in-memory fake and keeps exactly one copy of every rule. */
object UpdateState {
    const val PREFS = "update"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Persist that the user tapped update to build [code], so a restart
     *  can resume it once. */
    fun tapped(context: Context, code: Int) = tapped(prefs(context), code)
    internal fun tapped(prefs: SharedPreferences, code: Int) =
        prefs.edit().putInt("pending", code).putBoolean("resumable", true).apply()
    fun pending(context: Context): Int = prefs(context).getInt("pending", 0)
    /** The build last recorded as offered by a permanent outcome; 0 if none. */
    fun offered(context: Context): Int = prefs(context).getInt("offered", 0)
    /** One-shot. The first call after a tap returns the pending code and
     *  marks it no longer resumable; the next call clears it and returns 0. */
    fun resumeOnce(context: Context): Int = resumeOnce(prefs(context))
    internal fun resumeOnce(prefs: SharedPreferences): Int {
        val code = prefs.getInt("pending", 0)
        if (code == 0) return 0
        if (prefs.getBoolean("resumable", false)) {
            prefs.edit().putBoolean("resumable", false).apply()
            return code
        }
        prefs.edit().remove("pending").remove("resumable").apply()
        return 0
    }
    fun committed(context: Context) = committed(prefs(context))
    internal fun committed(prefs: SharedPreferences) =
        prefs.edit().putBoolean("resumable", false).apply()

    /** How the stored state reacts to one outcome.
     *  - setOffered follows the outcome's permanence.
     *  - clearPending is always set: a tap is exhausted once its update
     *    ended, whatever the verdict. */
    class Change(val setOffered: Boolean, val clearPending: Boolean)
    fun after(o: UpdateOutcome): Change = Change(o.permanent, true)

    /** Persist one outcome. @param code the build this update was about;
     *  0 or less falls back to the remembered pending code. */
    fun record(context: Context, o: UpdateOutcome, code: Int) =
        record(prefs(context), o, code)
    internal fun record(prefs: SharedPreferences, o: UpdateOutcome, code: Int) {
        val c = after(o)
        val consented = if (code > 0) code else prefs.getInt("pending", 0)
        prefs.edit().apply {
            if (c.setOffered && consented > 0) putInt("offered", consented)
            if (c.clearPending) remove("pending").remove("resumable")
        }.apply()
    }

}
